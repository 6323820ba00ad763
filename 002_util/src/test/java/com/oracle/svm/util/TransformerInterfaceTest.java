/*
 * Checks that a four-argument lambda can serve as a TransformerInterface and that the bytes it
 * returns still define a class. The test reads its own compiled class file from the classpath and
 * passes it through a transformer that logs and returns its input unchanged. It then defines the
 * result in a fresh loader with no parent.
 */
package com.oracle.svm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

/** The README's example of a caller: a transformer written as a lambda, applied to class bytes. */
public class TransformerInterfaceTest {

    @Test
    public void lambdaTransformerAppliedToClassBytes() throws IOException {
        // README example begins
        TransformerInterface tracer = (loaderName, classLoader, className, classfileBuffer) -> {
            System.out.println(loaderName + " loads " + className + " (" + classfileBuffer.length + " bytes)");
            return classfileBuffer; // no transformation needed: the original class data
        };
        byte[] original;
        try (InputStream in = TransformerInterfaceTest.class.getResourceAsStream("TransformerInterfaceTest.class")) {
            original = in.readAllBytes();
        }
        byte[] transformed = tracer.apply("app", TransformerInterfaceTest.class.getClassLoader(), "com/oracle/svm/util/TransformerInterfaceTest", original);
        // README example ends
        Class<?> defined = new ClassLoader(null) {
            Class<?> define(byte[] bytes) {
                // A null name makes defineClass take the name from the bytes, so the assertion
                // below checks the name the returned class data carries; a separate loader may
                // define a class that is already loaded elsewhere.
                return defineClass(null, bytes, 0, bytes.length);
            }
        }.define(transformed);
        assertEquals(TransformerInterfaceTest.class.getName(), defined.getName());
    }
}

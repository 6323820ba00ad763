/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir;

/** What an LIR instruction class looks like. */
public class LIRInstructionClass<T> {
    private final Class<T> clazz;

    public LIRInstructionClass(Class<T> clazz) {
        this.clazz = clazz;
    }

    public static <T> LIRInstructionClass<T> create(Class<T> c) {
        return new LIRInstructionClass<>(c);
    }

    public Class<T> getClazz() {
        return clazz;
    }
}

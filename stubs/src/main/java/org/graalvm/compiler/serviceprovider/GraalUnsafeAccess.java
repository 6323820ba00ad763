/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.serviceprovider;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

public final class GraalUnsafeAccess {
    private static final Unsafe UNSAFE;

    static {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            UNSAFE = (Unsafe) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private GraalUnsafeAccess() {
    }

    public static Unsafe getUnsafe() {
        return UNSAFE;
    }
}

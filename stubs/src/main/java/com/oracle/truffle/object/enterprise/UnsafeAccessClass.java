/* Stand-in of the language runtime's object model (not part of this project), written from its callers here. */
package com.oracle.truffle.object.enterprise;

/**
 * The object model's class for unsafe accesses, named to the compiler through the language
 * runtime's type list (see {@code TruffleTypeList}).
 */
public final class UnsafeAccessClass {

    private UnsafeAccessClass() {
    }

    public static Class<?> getUnsafeAccessClass() {
        return UnsafeAccessClass.class;
    }
}

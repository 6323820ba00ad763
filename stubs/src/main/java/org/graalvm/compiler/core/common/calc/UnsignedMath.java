/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.common.calc;

public final class UnsignedMath {
    private UnsignedMath() {
    }

    public static boolean aboveOrEqual(long a, long b) {
        return Long.compareUnsigned(a, b) >= 0;
    }
}

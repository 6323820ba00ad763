/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.common;

public final class NumUtil {
    private NumUtil() {
    }

    /** The largest unsigned number of n bits, all ones. */
    public static long getNbitNumberLong(int n) {
        return n >= 64 ? -1L : (1L << n) - 1;
    }

    public static byte safeToByte(int v) {
        if (v != (byte) v) {
            throw new ArithmeticException("does not fit in a byte: " + v);
        }
        return (byte) v;
    }

    public static boolean sameSign(long a, long b) {
        return (a ^ b) >= 0;
    }
}

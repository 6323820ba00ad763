/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.common;

public final class NumUtil {
    private NumUtil() {
    }

    /** The largest unsigned number of n bits, all ones. */
    public static long getNbitNumberLong(int n) {
        return n >= 64 ? -1L : (1L << n) - 1;
    }

    public static int getNbitNumberInt(int n) {
        return (int) getNbitNumberLong(n);
    }

    public static byte safeToByte(int v) {
        if (v != (byte) v) {
            throw new ArithmeticException("does not fit in a byte: " + v);
        }
        return (byte) v;
    }

    public static boolean isInt(long v) {
        return (int) v == v;
    }

    public static boolean isByte(long v) {
        return (byte) v == v;
    }

    public static boolean isUByte(long v) {
        return v >= 0 && v < 256;
    }

    public static boolean isShort(long v) {
        return (short) v == v;
    }

    public static int roundUp(int number, int mod) {
        return ((number + mod - 1) / mod) * mod;
    }

    public static long roundUp(long number, long mod) {
        return ((number + mod - 1L) / mod) * mod;
    }

    public static int log2Ceil(int val) {
        int x = 1;
        int log2 = 0;
        while (x < val) {
            log2++;
            x *= 2;
        }
        return log2;
    }

    public static boolean sameSign(long a, long b) {
        return (a ^ b) >= 0;
    }
}

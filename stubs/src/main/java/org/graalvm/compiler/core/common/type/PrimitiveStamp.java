/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.common.type;

/** A stamp of numbers of a fixed bit width. */
public abstract class PrimitiveStamp extends ArithmeticStamp {
    private final int bits;

    protected PrimitiveStamp(int bits, ArithmeticOpTable ops) {
        super(ops);
        this.bits = bits;
    }

    public int getBits() {
        return bits;
    }

    public static int getBits(Stamp stamp) {
        return stamp instanceof PrimitiveStamp ? ((PrimitiveStamp) stamp).getBits() : 0;
    }
}

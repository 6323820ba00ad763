/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.common.type;

import org.graalvm.compiler.core.common.LIRKind;
import org.graalvm.compiler.core.common.NumUtil;
import org.graalvm.compiler.core.common.spi.LIRKindTool;

import jdk.vm.ci.code.CodeUtil;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.PrimitiveConstant;
import jdk.vm.ci.meta.ResolvedJavaType;

/**
 * The values an integer node of a bit width can take: a signed range, and masks of the bits that
 * must be set ({@code downMask}) and that may be set ({@code upMask}). An empty stamp has a lower
 * bound above its upper bound.
 */
public final class IntegerStamp extends PrimitiveStamp {
    private final long lowerBound;
    private final long upperBound;
    private final long downMask;
    private final long upMask;

    private IntegerStamp(int bits, long lowerBound, long upperBound, long downMask, long upMask) {
        super(bits, OPS);
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.downMask = downMask;
        this.upMask = upMask;
    }

    public static IntegerStamp create(int bits, long lowerBound, long upperBound) {
        return create(bits, lowerBound, upperBound, 0, CodeUtil.mask(bits));
    }

    /** A stamp with the range and masks given, each narrowed by what the other says. */
    public static IntegerStamp create(int bits, long lowerBoundInput, long upperBoundInput, long downMask, long upMask) {
        long mask = CodeUtil.mask(bits);
        long lower = Math.max(lowerBoundInput, CodeUtil.minValue(bits));
        long upper = Math.min(upperBoundInput, CodeUtil.maxValue(bits));
        long down = downMask & mask;
        long up = upMask & mask;
        if (lower > upper || (down & ~up) != 0) {
            return createEmpty(bits);
        }
        // narrow the range by the masks
        long minByMask = CodeUtil.signExtend(down | ((up & ~down) & (1L << (bits - 1))), bits);
        long maxByMask = CodeUtil.signExtend(up & ~((up & ~down) & (1L << (bits - 1))), bits);
        lower = Math.max(lower, minByMask);
        upper = Math.min(upper, maxByMask);
        if (lower > upper) {
            return createEmpty(bits);
        }
        // narrow the masks by the range: the bits above the highest one in which the bounds differ agree
        long sameBitsMask = mask;
        long diff = (lower ^ upper) & mask;
        if (diff != 0) {
            sameBitsMask = mask & ~((Long.highestOneBit(diff) << 1) - 1);
        }
        down |= lower & sameBitsMask;
        up &= (lower & sameBitsMask) | ~sameBitsMask;
        up &= mask;
        if (lower == upper) {
            down = lower & mask;
            up = lower & mask;
        }
        return new IntegerStamp(bits, lower, upper, down, up);
    }

    public static IntegerStamp createEmpty(int bits) {
        return new IntegerStamp(bits, CodeUtil.maxValue(bits), CodeUtil.minValue(bits), CodeUtil.mask(bits), 0);
    }

    public static IntegerStamp createConstant(int bits, long value) {
        return create(bits, value, value);
    }

    public static IntegerStamp stampForMask(int bits, long downMask, long upMask) {
        return create(bits, CodeUtil.minValue(bits), CodeUtil.maxValue(bits), downMask, upMask);
    }

    public long lowerBound() {
        return lowerBound;
    }

    public long upperBound() {
        return upperBound;
    }

    public long downMask() {
        return downMask;
    }

    public long upMask() {
        return upMask;
    }

    public long unsignedLowerBound() {
        if (sameSignBounds()) {
            return lowerBound & CodeUtil.mask(getBits());
        }
        return 0;
    }

    public long unsignedUpperBound() {
        if (sameSignBounds()) {
            return upperBound & CodeUtil.mask(getBits());
        }
        return CodeUtil.mask(getBits());
    }

    private boolean sameSignBounds() {
        return NumUtil.sameSign(lowerBound, upperBound);
    }

    public boolean canBeNegative() {
        return lowerBound < 0;
    }

    @Override
    public boolean hasValues() {
        return lowerBound <= upperBound;
    }

    @Override
    public ResolvedJavaType javaType(MetaAccessProvider metaAccess) {
        switch (getBits()) {
            case 1:
                return metaAccess.lookupJavaType(Boolean.TYPE);
            case 8:
                return metaAccess.lookupJavaType(Byte.TYPE);
            case 16:
                return metaAccess.lookupJavaType(Short.TYPE);
            case 32:
                return metaAccess.lookupJavaType(Integer.TYPE);
            default:
                return metaAccess.lookupJavaType(Long.TYPE);
        }
    }

    @Override
    public JavaKind getStackKind() {
        return getBits() > 32 ? JavaKind.Long : JavaKind.Int;
    }

    @Override
    public LIRKind getLIRKind(LIRKindTool tool) {
        return tool.getIntegerKind(getBits());
    }

    @Override
    public Stamp meet(Stamp otherStamp) {
        if (otherStamp == this) {
            return this;
        }
        IntegerStamp other = (IntegerStamp) otherStamp;
        if (isEmpty()) {
            return other;
        }
        if (other.isEmpty()) {
            return this;
        }
        return create(getBits(), Math.min(lowerBound, other.lowerBound), Math.max(upperBound, other.upperBound), downMask & other.downMask, upMask | other.upMask);
    }

    @Override
    public Stamp join(Stamp otherStamp) {
        if (otherStamp == this) {
            return this;
        }
        IntegerStamp other = (IntegerStamp) otherStamp;
        return create(getBits(), Math.max(lowerBound, other.lowerBound), Math.min(upperBound, other.upperBound), downMask | other.downMask, upMask & other.upMask);
    }

    @Override
    public Stamp unrestricted() {
        return StampFactory.forInteger(getBits());
    }

    public Stamp empty() {
        return createEmpty(getBits());
    }

    @Override
    public Stamp constant(Constant c, MetaAccessProvider meta) {
        long value = ((PrimitiveConstant) c).asLong();
        return createConstant(getBits(), value);
    }

    @Override
    public boolean isCompatible(Stamp stamp) {
        return stamp instanceof IntegerStamp && ((IntegerStamp) stamp).getBits() == getBits();
    }

    @Override
    public JavaConstant asConstant() {
        if (lowerBound == upperBound) {
            return JavaConstant.forPrimitiveInt(getBits(), lowerBound);
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IntegerStamp)) {
            return false;
        }
        IntegerStamp other = (IntegerStamp) obj;
        return getBits() == other.getBits() && lowerBound == other.lowerBound && upperBound == other.upperBound && downMask == other.downMask && upMask == other.upMask;
    }

    @Override
    public int hashCode() {
        return (int) (getBits() * 31 + lowerBound * 17 + upperBound * 13 + downMask * 7 + upMask);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("i").append(getBits());
        if (isEmpty()) {
            return sb.append(" <empty>").toString();
        }
        if (lowerBound == upperBound) {
            return sb.append(" [").append(lowerBound).append(']').toString();
        }
        if (lowerBound != CodeUtil.minValue(getBits()) || upperBound != CodeUtil.maxValue(getBits())) {
            sb.append(" [").append(lowerBound).append(" - ").append(upperBound).append(']');
        }
        return sb.toString();
    }

    static long value(Constant c) {
        return ((PrimitiveConstant) c).asLong();
    }

    static int bitsOf(Constant c) {
        JavaKind kind = ((PrimitiveConstant) c).getJavaKind();
        return kind == JavaKind.Boolean ? 1 : kind.getBitCount();
    }

    static Constant constantFor(int bits, long value) {
        return JavaConstant.forPrimitiveInt(bits, CodeUtil.signExtend(value, bits));
    }

    private static IntegerStamp of(Stamp s) {
        return (IntegerStamp) s;
    }

    /** Folds a binary operation: constants fold exactly, other stamps give the full range. */
    private abstract static class Folding {
        abstract long apply(int bits, long a, long b);

        Constant fold(Constant a, Constant b) {
            int bits = bitsOf(a);
            return constantFor(bits, apply(bits, value(a), value(b)));
        }

        Stamp stamp(Stamp a, Stamp b) {
            IntegerStamp x = of(a);
            IntegerStamp y = of(b);
            if (x.isEmpty() || y.isEmpty()) {
                return x.empty();
            }
            if (x.asConstant() != null && y.asConstant() != null) {
                return createConstant(x.getBits(), CodeUtil.signExtend(apply(x.getBits(), x.lowerBound, y.lowerBound), x.getBits()));
            }
            return x.unrestricted();
        }
    }

    private static final Folding ADD = new Folding() {
        @Override
        long apply(int bits, long a, long b) {
            return a + b;
        }

        @Override
        Stamp stamp(Stamp a, Stamp b) {
            IntegerStamp x = of(a);
            IntegerStamp y = of(b);
            if (x.hasValues() && y.hasValues()) {
                long lo = x.lowerBound + y.lowerBound;
                long hi = x.upperBound + y.upperBound;
                int bits = x.getBits();
                boolean overflow = (bits == 64) ? addOverflows(x.lowerBound, y.lowerBound) || addOverflows(x.upperBound, y.upperBound)
                                : lo < CodeUtil.minValue(bits) || hi > CodeUtil.maxValue(bits);
                if (!overflow) {
                    // Only the range is carried over. The input masks are dropped and create
                    // derives new masks from lo and hi alone, whereas Graal's add also combines
                    // the input masks.
                    return create(bits, lo, hi);
                }
            }
            return super.stamp(a, b);
        }
    };

    private static final Folding SUB = new Folding() {
        @Override
        long apply(int bits, long a, long b) {
            return a - b;
        }

        @Override
        Stamp stamp(Stamp a, Stamp b) {
            IntegerStamp x = of(a);
            IntegerStamp y = of(b);
            if (x.hasValues() && y.hasValues()) {
                long lo = x.lowerBound - y.upperBound;
                long hi = x.upperBound - y.lowerBound;
                int bits = x.getBits();
                boolean overflow = (bits == 64) ? subOverflows(x.lowerBound, y.upperBound) || subOverflows(x.upperBound, y.lowerBound) : lo < CodeUtil.minValue(bits) || hi > CodeUtil.maxValue(bits);
                if (!overflow) {
                    return create(bits, lo, hi);
                }
            }
            return super.stamp(a, b);
        }
    };

    static boolean addOverflows(long a, long b) {
        long r = a + b;
        return ((a ^ r) & (b ^ r)) < 0;
    }

    static boolean subOverflows(long a, long b) {
        long r = a - b;
        return ((a ^ b) & (a ^ r)) < 0;
    }

    /**
     * Only two constants fold; any other pair gives the full range. Graal's multiply bounds the
     * result by the products of the input bounds when those cannot overflow.
     */
    private static final Folding MUL = new Folding() {
        @Override
        long apply(int bits, long a, long b) {
            return a * b;
        }
    };

    private static final Folding MUL_HIGH = new Folding() {
        @Override
        long apply(int bits, long a, long b) {
            return bits == 64 ? Math.multiplyHigh(a, b) : (a * b) >> bits;
        }
    };

    private static final Folding UMUL_HIGH = new Folding() {
        @Override
        long apply(int bits, long a, long b) {
            if (bits == 64) {
                long high = Math.multiplyHigh(a, b);
                return high + ((a >> 63) & b) + ((b >> 63) & a);
            }
            long mask = CodeUtil.mask(bits);
            return ((a & mask) * (b & mask)) >>> bits;
        }
    };

    private static final Folding DIV = new Folding() {
        @Override
        long apply(int bits, long a, long b) {
            return a / b;
        }

        @Override
        Constant fold(Constant a, Constant b) {
            return value(b) == 0 ? null : super.fold(a, b);
        }

        // Only two constants with a nonzero divisor fold here; every other pair gives the full
        // range. Graal narrows the quotient's range when the divisor is strictly positive.
        @Override
        Stamp stamp(Stamp a, Stamp b) {
            IntegerStamp y = of(b);
            if (y.lowerBound == 0 && y.upperBound == 0) {
                return of(a).unrestricted();
            }
            return super.stamp(a, b);
        }
    };

    private static final Folding REM = new Folding() {
        @Override
        long apply(int bits, long a, long b) {
            return a % b;
        }

        @Override
        Constant fold(Constant a, Constant b) {
            return value(b) == 0 ? null : super.fold(a, b);
        }

        @Override
        Stamp stamp(Stamp a, Stamp b) {
            IntegerStamp y = of(b);
            if (y.lowerBound == 0 && y.upperBound == 0) {
                return of(a).unrestricted();
            }
            return super.stamp(a, b);
        }
    };

    private static final Folding AND = new Folding() {
        @Override
        long apply(int bits, long a, long b) {
            return a & b;
        }

        @Override
        Stamp stamp(Stamp a, Stamp b) {
            IntegerStamp x = of(a);
            IntegerStamp y = of(b);
            if (x.hasValues() && y.hasValues()) {
                return stampForMask(x.getBits(), x.downMask & y.downMask, x.upMask & y.upMask);
            }
            return super.stamp(a, b);
        }
    };

    private static final Folding OR = new Folding() {
        @Override
        long apply(int bits, long a, long b) {
            return a | b;
        }

        @Override
        Stamp stamp(Stamp a, Stamp b) {
            IntegerStamp x = of(a);
            IntegerStamp y = of(b);
            if (x.hasValues() && y.hasValues()) {
                return stampForMask(x.getBits(), x.downMask | y.downMask, x.upMask | y.upMask);
            }
            return super.stamp(a, b);
        }
    };

    /**
     * The input masks are not combined, so non-constant inputs give the full range; Graal's xor
     * derives the known bits from both inputs' masks.
     */
    private static final Folding XOR = new Folding() {
        @Override
        long apply(int bits, long a, long b) {
            return a ^ b;
        }
    };

    /**
     * Non-constant inputs give the full range here, as they do for MAX below; Graal bounds min by
     * the smaller of the two lower bounds and the smaller of the two upper bounds.
     */
    private static final Folding MIN = new Folding() {
        @Override
        long apply(int bits, long a, long b) {
            return Math.min(a, b);
        }
    };

    private static final Folding MAX = new Folding() {
        @Override
        long apply(int bits, long a, long b) {
            return Math.max(a, b);
        }
    };

    private static final Folding UMIN = new Folding() {
        @Override
        long apply(int bits, long a, long b) {
            long mask = CodeUtil.mask(bits);
            return Long.compareUnsigned(a & mask, b & mask) <= 0 ? a : b;
        }
    };

    private static final Folding UMAX = new Folding() {
        @Override
        long apply(int bits, long a, long b) {
            long mask = CodeUtil.mask(bits);
            return Long.compareUnsigned(a & mask, b & mask) >= 0 ? a : b;
        }
    };

    private abstract static class UnaryFolding {
        abstract long apply(int bits, long a);

        Constant fold(Constant a) {
            int bits = bitsOf(a);
            return constantFor(bits, apply(bits, value(a)));
        }

        Stamp stamp(Stamp s) {
            IntegerStamp x = of(s);
            if (x.asConstant() != null) {
                return createConstant(x.getBits(), CodeUtil.signExtend(apply(x.getBits(), x.lowerBound), x.getBits()));
            }
            return x.hasValues() ? x.unrestricted() : x;
        }
    }

    /**
     * Only a constant folds here; any other stamp gives the full range. Graal's Neg maps a range
     * [lo, hi] to [-hi, -lo] when lo is not the minimum value.
     */
    private static final UnaryFolding NEG = new UnaryFolding() {
        @Override
        long apply(int bits, long a) {
            return -a;
        }
    };

    private static final UnaryFolding NOT = new UnaryFolding() {
        @Override
        long apply(int bits, long a) {
            return ~a;
        }
    };

    /**
     * Only a constant folds here; Graal's Abs gives a non-negative range for other inputs when the
     * minimum value is excluded.
     */
    private static final UnaryFolding ABS = new UnaryFolding() {
        @Override
        long apply(int bits, long a) {
            return Math.abs(a);
        }
    };

    private abstract static class ShiftFolding {
        abstract long apply(int bits, long a, int amount);

        Constant fold(Constant a, int amount) {
            int bits = bitsOf(a);
            return constantFor(bits, apply(bits, value(a), amount & (bits > 32 ? 63 : 31)));
        }

        /**
         * Only a constant value shifted by a constant amount folds; Graal also shifts the range or
         * masks of a non-constant value when the amount is constant.
         */
        Stamp stamp(Stamp s, IntegerStamp amount) {
            IntegerStamp x = of(s);
            if (x.asConstant() != null && amount.asConstant() != null) {
                int bits = x.getBits();
                return createConstant(bits, CodeUtil.signExtend(apply(bits, x.lowerBound, (int) amount.lowerBound & (bits > 32 ? 63 : 31)), bits));
            }
            return x.hasValues() ? x.unrestricted() : x;
        }
    }

    private static final ShiftFolding SHL = new ShiftFolding() {
        @Override
        long apply(int bits, long a, int amount) {
            return a << amount;
        }
    };

    private static final ShiftFolding SHR = new ShiftFolding() {
        @Override
        long apply(int bits, long a, int amount) {
            return CodeUtil.signExtend(a, bits) >> amount;
        }
    };

    private static final ShiftFolding USHR = new ShiftFolding() {
        @Override
        long apply(int bits, long a, int amount) {
            return (a & CodeUtil.mask(bits)) >>> amount;
        }
    };

    public static final ArithmeticOpTable OPS = new ArithmeticOpTable(
                    new ArithmeticOpTable.Op.Neg() {
                        @Override
                        public Constant foldConstant(Constant value) {
                            return NEG.fold(value);
                        }

                        @Override
                        public Stamp foldStamp(Stamp stamp) {
                            return NEG.stamp(stamp);
                        }
                    },
                    new ArithmeticOpTable.BinaryOp.Add(true, true) {
                        @Override
                        public Constant foldConstant(Constant a, Constant b) {
                            return ADD.fold(a, b);
                        }

                        @Override
                        public Stamp foldStamp(Stamp a, Stamp b) {
                            return ADD.stamp(a, b);
                        }
                    },
                    new ArithmeticOpTable.BinaryOp.Sub(false, false) {
                        @Override
                        public Constant foldConstant(Constant a, Constant b) {
                            return SUB.fold(a, b);
                        }

                        @Override
                        public Stamp foldStamp(Stamp a, Stamp b) {
                            return SUB.stamp(a, b);
                        }
                    },
                    new ArithmeticOpTable.BinaryOp.Mul(true, true) {
                        @Override
                        public Constant foldConstant(Constant a, Constant b) {
                            return MUL.fold(a, b);
                        }

                        @Override
                        public Stamp foldStamp(Stamp a, Stamp b) {
                            return MUL.stamp(a, b);
                        }
                    },
                    new ArithmeticOpTable.BinaryOp.MulHigh(true, true) {
                        @Override
                        public Constant foldConstant(Constant a, Constant b) {
                            return MUL_HIGH.fold(a, b);
                        }

                        @Override
                        public Stamp foldStamp(Stamp a, Stamp b) {
                            return MUL_HIGH.stamp(a, b);
                        }
                    },
                    new ArithmeticOpTable.BinaryOp.UMulHigh(true, true) {
                        @Override
                        public Constant foldConstant(Constant a, Constant b) {
                            return UMUL_HIGH.fold(a, b);
                        }

                        @Override
                        public Stamp foldStamp(Stamp a, Stamp b) {
                            return UMUL_HIGH.stamp(a, b);
                        }
                    },
                    new ArithmeticOpTable.BinaryOp.Div(false, false) {
                        @Override
                        public Constant foldConstant(Constant a, Constant b) {
                            return DIV.fold(a, b);
                        }

                        @Override
                        public Stamp foldStamp(Stamp a, Stamp b) {
                            return DIV.stamp(a, b);
                        }
                    },
                    new ArithmeticOpTable.BinaryOp.Rem(false, false) {
                        @Override
                        public Constant foldConstant(Constant a, Constant b) {
                            return REM.fold(a, b);
                        }

                        @Override
                        public Stamp foldStamp(Stamp a, Stamp b) {
                            return REM.stamp(a, b);
                        }
                    },
                    new ArithmeticOpTable.Op.Not() {
                        @Override
                        public Constant foldConstant(Constant value) {
                            return NOT.fold(value);
                        }

                        @Override
                        public Stamp foldStamp(Stamp stamp) {
                            IntegerStamp s = of(stamp);
                            return s.hasValues() ? stampForMask(s.getBits(), ~s.upMask, ~s.downMask) : s;
                        }
                    },
                    new ArithmeticOpTable.BinaryOp.And(true, true) {
                        @Override
                        public Constant foldConstant(Constant a, Constant b) {
                            return AND.fold(a, b);
                        }

                        @Override
                        public Stamp foldStamp(Stamp a, Stamp b) {
                            return AND.stamp(a, b);
                        }
                    },
                    new ArithmeticOpTable.BinaryOp.Or(true, true) {
                        @Override
                        public Constant foldConstant(Constant a, Constant b) {
                            return OR.fold(a, b);
                        }

                        @Override
                        public Stamp foldStamp(Stamp a, Stamp b) {
                            return OR.stamp(a, b);
                        }
                    },
                    new ArithmeticOpTable.BinaryOp.Xor(true, true) {
                        @Override
                        public Constant foldConstant(Constant a, Constant b) {
                            return XOR.fold(a, b);
                        }

                        @Override
                        public Stamp foldStamp(Stamp a, Stamp b) {
                            return XOR.stamp(a, b);
                        }
                    },
                    new ArithmeticOpTable.ShiftOp.Shl() {
                        @Override
                        public Constant foldConstant(Constant value, int amount) {
                            return SHL.fold(value, amount);
                        }

                        @Override
                        public Stamp foldStamp(Stamp stamp, IntegerStamp amount) {
                            return SHL.stamp(stamp, amount);
                        }

                        @Override
                        public int getShiftAmountMask(Stamp s) {
                            return ((IntegerStamp) s).getBits() - 1;
                        }
                    },
                    new ArithmeticOpTable.ShiftOp.Shr() {
                        @Override
                        public Constant foldConstant(Constant value, int amount) {
                            return SHR.fold(value, amount);
                        }

                        @Override
                        public Stamp foldStamp(Stamp stamp, IntegerStamp amount) {
                            return SHR.stamp(stamp, amount);
                        }

                        @Override
                        public int getShiftAmountMask(Stamp s) {
                            return ((IntegerStamp) s).getBits() - 1;
                        }
                    },
                    new ArithmeticOpTable.ShiftOp.UShr() {
                        @Override
                        public Constant foldConstant(Constant value, int amount) {
                            return USHR.fold(value, amount);
                        }

                        @Override
                        public Stamp foldStamp(Stamp stamp, IntegerStamp amount) {
                            return USHR.stamp(stamp, amount);
                        }

                        @Override
                        public int getShiftAmountMask(Stamp s) {
                            return ((IntegerStamp) s).getBits() - 1;
                        }
                    },
                    new ArithmeticOpTable.Op.Abs() {
                        @Override
                        public Constant foldConstant(Constant value) {
                            return ABS.fold(value);
                        }

                        @Override
                        public Stamp foldStamp(Stamp stamp) {
                            return ABS.stamp(stamp);
                        }
                    },
                    null,
                    new ArithmeticOpTable.BinaryOp.Min(true, true) {
                        @Override
                        public Constant foldConstant(Constant a, Constant b) {
                            return MIN.fold(a, b);
                        }

                        @Override
                        public Stamp foldStamp(Stamp a, Stamp b) {
                            return MIN.stamp(a, b);
                        }
                    },
                    new ArithmeticOpTable.BinaryOp.Max(true, true) {
                        @Override
                        public Constant foldConstant(Constant a, Constant b) {
                            return MAX.fold(a, b);
                        }

                        @Override
                        public Stamp foldStamp(Stamp a, Stamp b) {
                            return MAX.stamp(a, b);
                        }
                    },
                    new ArithmeticOpTable.BinaryOp.UMin(true, true) {
                        @Override
                        public Constant foldConstant(Constant a, Constant b) {
                            return UMIN.fold(a, b);
                        }

                        @Override
                        public Stamp foldStamp(Stamp a, Stamp b) {
                            return UMIN.stamp(a, b);
                        }
                    },
                    new ArithmeticOpTable.BinaryOp.UMax(true, true) {
                        @Override
                        public Constant foldConstant(Constant a, Constant b) {
                            return UMAX.fold(a, b);
                        }

                        @Override
                        public Stamp foldStamp(Stamp a, Stamp b) {
                            return UMAX.stamp(a, b);
                        }
                    },
                    new ArithmeticOpTable.IntegerConvertOp.ZeroExtend() {
                        @Override
                        public Constant foldConstant(int inputBits, int resultBits, Constant value) {
                            return JavaConstant.forPrimitiveInt(resultBits, value(value) & CodeUtil.mask(inputBits));
                        }

                        @Override
                        public Stamp foldStamp(int inputBits, int resultBits, Stamp stamp) {
                            IntegerStamp s = of(stamp);
                            if (s.isEmpty()) {
                                return createEmpty(resultBits);
                            }
                            // Only the unsigned range is passed on and the input masks are
                            // dropped; Graal's zero-extend carries the input masks into the
                            // result.
                            return create(resultBits, s.unsignedLowerBound(), s.unsignedUpperBound());
                        }
                    },
                    new ArithmeticOpTable.IntegerConvertOp.SignExtend() {
                        @Override
                        public Constant foldConstant(int inputBits, int resultBits, Constant value) {
                            return JavaConstant.forPrimitiveInt(resultBits, CodeUtil.signExtend(value(value), inputBits));
                        }

                        @Override
                        public Stamp foldStamp(int inputBits, int resultBits, Stamp stamp) {
                            IntegerStamp s = of(stamp);
                            if (s.isEmpty()) {
                                return createEmpty(resultBits);
                            }
                            // The masks are derived from the range alone; Graal sign-extends the
                            // input masks as well.
                            return create(resultBits, s.lowerBound, s.upperBound);
                        }
                    },
                    new ArithmeticOpTable.IntegerConvertOp.Narrow() {
                        @Override
                        public Constant foldConstant(int inputBits, int resultBits, Constant value) {
                            return JavaConstant.forPrimitiveInt(resultBits, CodeUtil.signExtend(value(value), resultBits));
                        }

                        @Override
                        public Stamp foldStamp(int inputBits, int resultBits, Stamp stamp) {
                            IntegerStamp s = of(stamp);
                            if (s.isEmpty()) {
                                return createEmpty(resultBits);
                            }
                            if (s.lowerBound >= CodeUtil.minValue(resultBits) && s.upperBound <= CodeUtil.maxValue(resultBits)) {
                                return create(resultBits, s.lowerBound, s.upperBound);
                            }
                            // A range that does not fit resultBits gives the full range here;
                            // Graal keeps the input masks cut to resultBits and derives bounds
                            // from them.
                            return StampFactory.forInteger(resultBits);
                        }
                    }, ArithmeticOpTable.FloatConvertOp.SCALAR);
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.common.type;

import org.graalvm.compiler.core.common.calc.FloatConvert;

import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaKind;

/** The arithmetic operations of one kind of stamp, each able to fold constants and stamps. */
public final class ArithmeticOpTable {
    public static final ArithmeticOpTable EMPTY = new ArithmeticOpTable(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                    null, null, null);

    private final UnaryOp<Op.Neg> neg;
    private final BinaryOp<BinaryOp.Add> add;
    private final BinaryOp<BinaryOp.Sub> sub;
    private final BinaryOp<BinaryOp.Mul> mul;
    private final BinaryOp<BinaryOp.MulHigh> mulHigh;
    private final BinaryOp<BinaryOp.UMulHigh> umulHigh;
    private final BinaryOp<BinaryOp.Div> div;
    private final BinaryOp<BinaryOp.Rem> rem;
    private final UnaryOp<Op.Not> not;
    private final BinaryOp<BinaryOp.And> and;
    private final BinaryOp<BinaryOp.Or> or;
    private final BinaryOp<BinaryOp.Xor> xor;
    private final ShiftOp<ShiftOp.Shl> shl;
    private final ShiftOp<ShiftOp.Shr> shr;
    private final ShiftOp<ShiftOp.UShr> ushr;
    private final UnaryOp<Op.Abs> abs;
    private final UnaryOp<Op.Sqrt> sqrt;
    private final BinaryOp<BinaryOp.Min> min;
    private final BinaryOp<BinaryOp.Max> max;
    private final BinaryOp<BinaryOp.UMin> umin;
    private final BinaryOp<BinaryOp.UMax> umax;
    private final IntegerConvertOp<IntegerConvertOp.ZeroExtend> zeroExtend;
    private final IntegerConvertOp<IntegerConvertOp.SignExtend> signExtend;
    private final IntegerConvertOp<IntegerConvertOp.Narrow> narrow;
    private final FloatConvertOp[] floatConvert;

    public ArithmeticOpTable(UnaryOp<Op.Neg> neg, BinaryOp<BinaryOp.Add> add, BinaryOp<BinaryOp.Sub> sub, BinaryOp<BinaryOp.Mul> mul, BinaryOp<BinaryOp.MulHigh> mulHigh,
                    BinaryOp<BinaryOp.UMulHigh> umulHigh, BinaryOp<BinaryOp.Div> div, BinaryOp<BinaryOp.Rem> rem, UnaryOp<Op.Not> not, BinaryOp<BinaryOp.And> and, BinaryOp<BinaryOp.Or> or,
                    BinaryOp<BinaryOp.Xor> xor, ShiftOp<ShiftOp.Shl> shl, ShiftOp<ShiftOp.Shr> shr, ShiftOp<ShiftOp.UShr> ushr, UnaryOp<Op.Abs> abs, UnaryOp<Op.Sqrt> sqrt, BinaryOp<BinaryOp.Min> min,
                    BinaryOp<BinaryOp.Max> max, BinaryOp<BinaryOp.UMin> umin, BinaryOp<BinaryOp.UMax> umax, IntegerConvertOp<IntegerConvertOp.ZeroExtend> zeroExtend,
                    IntegerConvertOp<IntegerConvertOp.SignExtend> signExtend, IntegerConvertOp<IntegerConvertOp.Narrow> narrow, FloatConvertOp... floatConvert) {
        this.neg = neg;
        this.add = add;
        this.sub = sub;
        this.mul = mul;
        this.mulHigh = mulHigh;
        this.umulHigh = umulHigh;
        this.div = div;
        this.rem = rem;
        this.not = not;
        this.and = and;
        this.or = or;
        this.xor = xor;
        this.shl = shl;
        this.shr = shr;
        this.ushr = ushr;
        this.abs = abs;
        this.sqrt = sqrt;
        this.min = min;
        this.max = max;
        this.umin = umin;
        this.umax = umax;
        this.zeroExtend = zeroExtend;
        this.signExtend = signExtend;
        this.narrow = narrow;
        // The conversions are kept in the order passed, so getFloatConvert finds the right one
        // only if slot i holds the conversion whose ordinal is i; Graal's table instead files each
        // conversion under the ordinal of its own getFloatConvert().
        this.floatConvert = floatConvert;
    }

    public static ArithmeticOpTable forStamp(Stamp s) {
        return s instanceof ArithmeticStamp ? ((ArithmeticStamp) s).getOps() : EMPTY;
    }

    public UnaryOp<Op.Neg> getNeg() {
        return neg;
    }

    public BinaryOp<BinaryOp.Add> getAdd() {
        return add;
    }

    public BinaryOp<BinaryOp.Sub> getSub() {
        return sub;
    }

    public BinaryOp<BinaryOp.Mul> getMul() {
        return mul;
    }

    public BinaryOp<BinaryOp.MulHigh> getMulHigh() {
        return mulHigh;
    }

    public BinaryOp<BinaryOp.UMulHigh> getUMulHigh() {
        return umulHigh;
    }

    public BinaryOp<BinaryOp.Div> getDiv() {
        return div;
    }

    public BinaryOp<BinaryOp.Rem> getRem() {
        return rem;
    }

    public UnaryOp<Op.Not> getNot() {
        return not;
    }

    public BinaryOp<BinaryOp.And> getAnd() {
        return and;
    }

    public BinaryOp<BinaryOp.Or> getOr() {
        return or;
    }

    public BinaryOp<BinaryOp.Xor> getXor() {
        return xor;
    }

    public ShiftOp<ShiftOp.Shl> getShl() {
        return shl;
    }

    public ShiftOp<ShiftOp.Shr> getShr() {
        return shr;
    }

    public ShiftOp<ShiftOp.UShr> getUShr() {
        return ushr;
    }

    public UnaryOp<Op.Abs> getAbs() {
        return abs;
    }

    public UnaryOp<Op.Sqrt> getSqrt() {
        return sqrt;
    }

    public BinaryOp<BinaryOp.Min> getMin() {
        return min;
    }

    public BinaryOp<BinaryOp.Max> getMax() {
        return max;
    }

    public BinaryOp<BinaryOp.UMin> getUMin() {
        return umin;
    }

    public BinaryOp<BinaryOp.UMax> getUMax() {
        return umax;
    }

    public IntegerConvertOp<IntegerConvertOp.ZeroExtend> getZeroExtend() {
        return zeroExtend;
    }

    public IntegerConvertOp<IntegerConvertOp.SignExtend> getSignExtend() {
        return signExtend;
    }

    public IntegerConvertOp<IntegerConvertOp.Narrow> getNarrow() {
        return narrow;
    }

    /** The conversion to or from a floating-point kind; null where the table has none. */
    public FloatConvertOp getFloatConvert(FloatConvert op) {
        return floatConvert.length == 0 ? null : floatConvert[op.ordinal()];
    }

    /** An operation; the type parameter of its subclasses names which one. */
    public abstract static class Op {
        private final String operator;

        protected Op(String operator) {
            this.operator = operator;
        }

        public abstract static class Neg extends UnaryOp<Neg> {
            protected Neg() {
                super("-");
            }
        }

        public abstract static class Not extends UnaryOp<Not> {
            protected Not() {
                super("~");
            }
        }

        public abstract static class Abs extends UnaryOp<Abs> {
            protected Abs() {
                super("ABS");
            }
        }

        public abstract static class Sqrt extends UnaryOp<Sqrt> {
            protected Sqrt() {
                super("SQRT");
            }
        }

        @Override
        public String toString() {
            return operator;
        }
    }

    /** A conversion to or from a floating-point kind, indexed in a table by its {@link FloatConvert}. */
    public abstract static class FloatConvertOp extends Op {
        /** The conversions of scalar values: each gives the unrestricted stamp of its result kind. */
        public static final FloatConvertOp[] SCALAR = new FloatConvertOp[FloatConvert.values().length];

        static {
            for (FloatConvert op : FloatConvert.values()) {
                JavaKind result = op.getResultKind();
                SCALAR[op.ordinal()] = new FloatConvertOp(op) {
                    @Override
                    public Stamp foldStamp(Stamp stamp) {
                        // The input stamp is ignored, so every conversion gives the full range of
                        // its result kind, even for a constant input; Graal's conversion tables
                        // narrow the result from the input's range.
                        return StampFactory.forKind(result);
                    }
                };
            }
        }

        private final FloatConvert op;

        protected FloatConvertOp(FloatConvert op) {
            super(op.name());
            this.op = op;
        }

        public FloatConvert getFloatConvert() {
            return op;
        }

        public abstract Stamp foldStamp(Stamp stamp);
    }

    public abstract static class UnaryOp<T> extends Op {
        protected UnaryOp(String operator) {
            super(operator);
        }

        public abstract Constant foldConstant(Constant value);

        public abstract Stamp foldStamp(Stamp stamp);
    }

    public abstract static class BinaryOp<T> extends Op {
        private final boolean associative;
        private final boolean commutative;

        protected BinaryOp(String operator, boolean associative, boolean commutative) {
            super(operator);
            this.associative = associative;
            this.commutative = commutative;
        }

        public abstract Constant foldConstant(Constant a, Constant b);

        public abstract Stamp foldStamp(Stamp a, Stamp b);

        public final boolean isAssociative() {
            return associative;
        }

        public final boolean isCommutative() {
            return commutative;
        }

        public BinaryOp<T> unwrap() {
            return this;
        }

        public abstract static class Add extends BinaryOp<Add> {
            protected Add(boolean associative, boolean commutative) {
                super("+", associative, commutative);
            }
        }

        public abstract static class Sub extends BinaryOp<Sub> {
            protected Sub(boolean associative, boolean commutative) {
                super("-", associative, commutative);
            }
        }

        public abstract static class Mul extends BinaryOp<Mul> {
            protected Mul(boolean associative, boolean commutative) {
                super("*", associative, commutative);
            }
        }

        public abstract static class MulHigh extends BinaryOp<MulHigh> {
            protected MulHigh(boolean associative, boolean commutative) {
                super("*H", associative, commutative);
            }
        }

        public abstract static class UMulHigh extends BinaryOp<UMulHigh> {
            protected UMulHigh(boolean associative, boolean commutative) {
                super("|*H|", associative, commutative);
            }
        }

        public abstract static class Div extends BinaryOp<Div> {
            protected Div(boolean associative, boolean commutative) {
                super("/", associative, commutative);
            }
        }

        public abstract static class Rem extends BinaryOp<Rem> {
            protected Rem(boolean associative, boolean commutative) {
                super("%", associative, commutative);
            }
        }

        public abstract static class And extends BinaryOp<And> {
            protected And(boolean associative, boolean commutative) {
                super("&", associative, commutative);
            }
        }

        public abstract static class Or extends BinaryOp<Or> {
            protected Or(boolean associative, boolean commutative) {
                super("|", associative, commutative);
            }
        }

        public abstract static class Xor extends BinaryOp<Xor> {
            protected Xor(boolean associative, boolean commutative) {
                super("^", associative, commutative);
            }
        }

        public abstract static class Min extends BinaryOp<Min> {
            protected Min(boolean associative, boolean commutative) {
                super("MIN", associative, commutative);
            }
        }

        public abstract static class Max extends BinaryOp<Max> {
            protected Max(boolean associative, boolean commutative) {
                super("MAX", associative, commutative);
            }
        }

        public abstract static class UMin extends BinaryOp<UMin> {
            protected UMin(boolean associative, boolean commutative) {
                super("UMIN", associative, commutative);
            }
        }

        public abstract static class UMax extends BinaryOp<UMax> {
            protected UMax(boolean associative, boolean commutative) {
                super("UMAX", associative, commutative);
            }
        }
    }

    public abstract static class ShiftOp<T> extends Op {
        protected ShiftOp(String operator) {
            super(operator);
        }

        public abstract Constant foldConstant(Constant value, int amount);

        public abstract Stamp foldStamp(Stamp stamp, IntegerStamp amount);

        /** The mask applied to the shift amount: the bit width of the value less one. */
        public abstract int getShiftAmountMask(Stamp stamp);

        public abstract static class Shl extends ShiftOp<Shl> {
            protected Shl() {
                super("<<");
            }
        }

        public abstract static class Shr extends ShiftOp<Shr> {
            protected Shr() {
                super(">>");
            }
        }

        public abstract static class UShr extends ShiftOp<UShr> {
            protected UShr() {
                super(">>>");
            }
        }
    }

    public abstract static class IntegerConvertOp<T> extends Op {
        protected IntegerConvertOp(String operator) {
            super(operator);
        }

        public abstract Constant foldConstant(int inputBits, int resultBits, Constant value);

        public abstract Stamp foldStamp(int inputBits, int resultBits, Stamp stamp);

        public abstract static class ZeroExtend extends IntegerConvertOp<ZeroExtend> {
            protected ZeroExtend() {
                super("ZeroExtend");
            }
        }

        public abstract static class SignExtend extends IntegerConvertOp<SignExtend> {
            protected SignExtend() {
                super("SignExtend");
            }
        }

        public abstract static class Narrow extends IntegerConvertOp<Narrow> {
            protected Narrow() {
                super("Narrow");
            }
        }
    }
}

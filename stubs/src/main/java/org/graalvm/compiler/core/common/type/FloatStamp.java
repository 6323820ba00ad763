/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.common.type;

import org.graalvm.compiler.core.common.LIRKind;
import org.graalvm.compiler.core.common.spi.LIRKindTool;

import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;

/** The values of a float (32 bits) or double (64 bits) node: a range, and whether NaN is excluded. */
public final class FloatStamp extends PrimitiveStamp {
    private final double lowerBound;
    private final double upperBound;
    private final boolean nonNaN;

    public FloatStamp(int bits) {
        this(bits, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, false);
    }

    public FloatStamp(int bits, double lowerBound, double upperBound, boolean nonNaN) {
        super(bits, OPS);
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.nonNaN = nonNaN;
    }

    @Override
    public ResolvedJavaType javaType(MetaAccessProvider metaAccess) {
        return metaAccess.lookupJavaType(getBits() == 32 ? Float.TYPE : Double.TYPE);
    }

    @Override
    public JavaKind getStackKind() {
        return getBits() == 32 ? JavaKind.Float : JavaKind.Double;
    }

    @Override
    public LIRKind getLIRKind(LIRKindTool tool) {
        return tool.getFloatingKind(getBits());
    }

    @Override
    public boolean hasValues() {
        return lowerBound <= upperBound || !nonNaN;
    }

    @Override
    public Stamp meet(Stamp other) {
        FloatStamp o = (FloatStamp) other;
        return new FloatStamp(getBits(), Math.min(lowerBound, o.lowerBound), Math.max(upperBound, o.upperBound), nonNaN && o.nonNaN);
    }

    @Override
    public Stamp join(Stamp other) {
        FloatStamp o = (FloatStamp) other;
        return new FloatStamp(getBits(), Math.max(lowerBound, o.lowerBound), Math.min(upperBound, o.upperBound), nonNaN || o.nonNaN);
    }

    @Override
    public Stamp unrestricted() {
        return new FloatStamp(getBits());
    }

    @Override
    public Stamp constant(Constant c, MetaAccessProvider meta) {
        return forConstant((JavaConstant) c);
    }

    static FloatStamp forConstant(JavaConstant c) {
        double v = c.getJavaKind() == JavaKind.Float ? c.asFloat() : c.asDouble();
        int bits = c.getJavaKind() == JavaKind.Float ? 32 : 64;
        return Double.isNaN(v) ? new FloatStamp(bits, Double.NaN, Double.NaN, false) : new FloatStamp(bits, v, v, true);
    }

    @Override
    public boolean isCompatible(Stamp other) {
        return other instanceof FloatStamp && ((FloatStamp) other).getBits() == getBits();
    }

    @Override
    public Constant asConstant() {
        if (nonNaN && Double.compare(lowerBound, upperBound) == 0) {
            return getBits() == 32 ? JavaConstant.forFloat((float) lowerBound) : JavaConstant.forDouble(lowerBound);
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FloatStamp)) {
            return false;
        }
        FloatStamp o = (FloatStamp) obj;
        return getBits() == o.getBits() && Double.compare(lowerBound, o.lowerBound) == 0 && Double.compare(upperBound, o.upperBound) == 0 && nonNaN == o.nonNaN;
    }

    @Override
    public int hashCode() {
        return getBits() * 31 + Double.hashCode(lowerBound) * 7 + Double.hashCode(upperBound) + (nonNaN ? 1 : 0);
    }

    @Override
    public String toString() {
        return "f" + getBits() + (asConstant() != null ? " [" + lowerBound + "]" : "");
    }

    private static double value(Constant c) {
        JavaConstant j = (JavaConstant) c;
        return j.getJavaKind() == JavaKind.Float ? j.asFloat() : j.asDouble();
    }

    private static boolean isFloat(Constant c) {
        return ((JavaConstant) c).getJavaKind() == JavaKind.Float;
    }

    private static Constant constantFor(boolean isFloat, double v) {
        return isFloat ? JavaConstant.forFloat((float) v) : JavaConstant.forDouble(v);
    }

    private interface DoubleBinary {
        double apply(double a, double b);
    }

    private static Constant fold(Constant a, Constant b, DoubleBinary op) {
        boolean f = isFloat(a);
        if (f) {
            return JavaConstant.forFloat((float) op.apply((float) value(a), (float) value(b)));
        }
        return constantFor(false, op.apply(value(a), value(b)));
    }

    private static Stamp foldStamp(Stamp a, Stamp b, DoubleBinary op) {
        FloatStamp x = (FloatStamp) a;
        FloatStamp y = (FloatStamp) b;
        Constant cx = x.asConstant();
        Constant cy = y.asConstant();
        if (cx != null && cy != null) {
            return forConstant((JavaConstant) fold(cx, cy, op));
        }
        // Any input that is not a constant gives the full range here, empty stamps included;
        // Graal's float tables return an empty input as it is before trying to fold.
        return x.unrestricted();
    }

    private static Stamp foldUnaryStamp(Stamp s, java.util.function.DoubleUnaryOperator op) {
        FloatStamp x = (FloatStamp) s;
        Constant c = x.asConstant();
        if (c != null) {
            return forConstant((JavaConstant) constantFor(isFloat(c), op.applyAsDouble(value(c))));
        }
        return x.unrestricted();
    }

    private static long bitsOf(Constant c) {
        return isFloat(c) ? Float.floatToRawIntBits((float) value(c)) : Double.doubleToRawLongBits(value(c));
    }

    private static Constant fromBits(Constant like, long bits) {
        return isFloat(like) ? JavaConstant.forFloat(Float.intBitsToFloat((int) bits)) : JavaConstant.forDouble(Double.longBitsToDouble(bits));
    }

    public static final ArithmeticOpTable OPS = new ArithmeticOpTable(
                    new ArithmeticOpTable.Op.Neg() {
                        @Override
                        public Constant foldConstant(Constant value) {
                            return constantFor(isFloat(value), -value(value));
                        }

                        @Override
                        public Stamp foldStamp(Stamp stamp) {
                            // A non-constant input gives the full range in this stub; Graal's Neg
                            // gives the range from -upperBound to -lowerBound and keeps the NaN
                            // flag.
                            return foldUnaryStamp(stamp, v -> -v);
                        }
                    },
                    new ArithmeticOpTable.BinaryOp.Add(false, true) {
                        @Override
                        public Constant foldConstant(Constant a, Constant b) {
                            return fold(a, b, (x, y) -> x + y);
                        }

                        @Override
                        public Stamp foldStamp(Stamp a, Stamp b) {
                            return FloatStamp.foldStamp(a, b, (x, y) -> x + y);
                        }
                    },
                    new ArithmeticOpTable.BinaryOp.Sub(false, false) {
                        @Override
                        public Constant foldConstant(Constant a, Constant b) {
                            return fold(a, b, (x, y) -> x - y);
                        }

                        @Override
                        public Stamp foldStamp(Stamp a, Stamp b) {
                            return FloatStamp.foldStamp(a, b, (x, y) -> x - y);
                        }
                    },
                    new ArithmeticOpTable.BinaryOp.Mul(false, true) {
                        @Override
                        public Constant foldConstant(Constant a, Constant b) {
                            return fold(a, b, (x, y) -> x * y);
                        }

                        @Override
                        public Stamp foldStamp(Stamp a, Stamp b) {
                            return FloatStamp.foldStamp(a, b, (x, y) -> x * y);
                        }
                    },
                    null,
                    null,
                    new ArithmeticOpTable.BinaryOp.Div(false, false) {
                        @Override
                        public Constant foldConstant(Constant a, Constant b) {
                            return fold(a, b, (x, y) -> x / y);
                        }

                        @Override
                        public Stamp foldStamp(Stamp a, Stamp b) {
                            return FloatStamp.foldStamp(a, b, (x, y) -> x / y);
                        }
                    },
                    new ArithmeticOpTable.BinaryOp.Rem(false, false) {
                        @Override
                        public Constant foldConstant(Constant a, Constant b) {
                            return fold(a, b, (x, y) -> x % y);
                        }

                        @Override
                        public Stamp foldStamp(Stamp a, Stamp b) {
                            return FloatStamp.foldStamp(a, b, (x, y) -> x % y);
                        }
                    },
                    new ArithmeticOpTable.Op.Not() {
                        @Override
                        public Constant foldConstant(Constant value) {
                            return fromBits(value, ~bitsOf(value));
                        }

                        @Override
                        public Stamp foldStamp(Stamp stamp) {
                            return stamp.unrestricted();
                        }
                    },
                    new ArithmeticOpTable.BinaryOp.And(true, true) {
                        @Override
                        public Constant foldConstant(Constant a, Constant b) {
                            return fromBits(a, bitsOf(a) & bitsOf(b));
                        }

                        @Override
                        public Stamp foldStamp(Stamp a, Stamp b) {
                            return a.unrestricted();
                        }
                    },
                    new ArithmeticOpTable.BinaryOp.Or(true, true) {
                        @Override
                        public Constant foldConstant(Constant a, Constant b) {
                            return fromBits(a, bitsOf(a) | bitsOf(b));
                        }

                        @Override
                        public Stamp foldStamp(Stamp a, Stamp b) {
                            return a.unrestricted();
                        }
                    },
                    new ArithmeticOpTable.BinaryOp.Xor(true, true) {
                        @Override
                        public Constant foldConstant(Constant a, Constant b) {
                            return fromBits(a, bitsOf(a) ^ bitsOf(b));
                        }

                        @Override
                        public Stamp foldStamp(Stamp a, Stamp b) {
                            return a.unrestricted();
                        }
                    },
                    null,
                    null,
                    null,
                    new ArithmeticOpTable.Op.Abs() {
                        @Override
                        public Constant foldConstant(Constant value) {
                            return constantFor(isFloat(value), Math.abs(value(value)));
                        }

                        @Override
                        public Stamp foldStamp(Stamp stamp) {
                            // A non-constant input gives the full range in this stub; Graal's Abs
                            // keeps a range that starts at zero.
                            return foldUnaryStamp(stamp, Math::abs);
                        }
                    },
                    new ArithmeticOpTable.Op.Sqrt() {
                        @Override
                        public Constant foldConstant(Constant value) {
                            return constantFor(isFloat(value), Math.sqrt(value(value)));
                        }

                        @Override
                        public Stamp foldStamp(Stamp stamp) {
                            return foldUnaryStamp(stamp, Math::sqrt);
                        }
                    },
                    new ArithmeticOpTable.BinaryOp.Min(true, true) {
                        @Override
                        public Constant foldConstant(Constant a, Constant b) {
                            return fold(a, b, Math::min);
                        }

                        @Override
                        public Stamp foldStamp(Stamp a, Stamp b) {
                            return FloatStamp.foldStamp(a, b, Math::min);
                        }
                    },
                    new ArithmeticOpTable.BinaryOp.Max(true, true) {
                        @Override
                        public Constant foldConstant(Constant a, Constant b) {
                            return fold(a, b, Math::max);
                        }

                        @Override
                        public Stamp foldStamp(Stamp a, Stamp b) {
                            return FloatStamp.foldStamp(a, b, Math::max);
                        }
                    },
                    null, null, null, null, null, ArithmeticOpTable.FloatConvertOp.SCALAR);
}

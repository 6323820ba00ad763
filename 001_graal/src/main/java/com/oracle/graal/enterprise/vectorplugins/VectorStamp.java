/*
 * Describes what the compiler knows about a vector value by holding one stamp per lane and lifting
 * scalar stamp logic to whole vectors. Each lane-wise operation applies the matching operation of
 * the lane stamps and builds a new stamp from the results. Constant folding goes through
 * foldLanes, which gives up as soon as one lane does not fold. The arithmetic table handed to the
 * superclass comes from lane 0 and is cached per lane table in LANE_OPS, so all vector stamps over
 * one lane kind share one wrapped table. The lane array is copied on construction and never
 * written afterwards.
 */
package com.oracle.graal.enterprise.vectorplugins;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BinaryOperator;
import java.util.function.IntFunction;
import java.util.function.UnaryOperator;

import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.PrimitiveConstant;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.compiler.core.common.LIRKind;
import org.graalvm.compiler.core.common.calc.FloatConvert;
import org.graalvm.compiler.core.common.spi.LIRKindTool;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.BinaryOp;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.FloatConvertOp;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.IntegerConvertOp;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.ShiftOp;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.UnaryOp;
import org.graalvm.compiler.core.common.type.ArithmeticStamp;
import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.core.common.type.Stamp;

/**
 * The stamp of a vector value: one stamp per lane, lane 0 first. Meet, join and the arithmetic
 * operations work lane by lane through the operations of the lane stamps.
 */
public final class VectorStamp extends ArithmeticStamp {
    /** The lane-wise operation table for each table of lane stamps. */
    private static final Map<ArithmeticOpTable, ArithmeticOpTable> LANE_OPS = new IdentityHashMap<>();

    /**
     * Lane stamps in lane order; lane 0 also decides the arithmetic table, the LIR kind and the
     * shift mask of the whole vector.
     */
    private final Stamp[] elements;

    /**
     * The operation table is taken from lane 0, so an empty array fails with an index exception;
     * the array is cloned, so later writes by the caller do not reach this stamp.
     */
    public VectorStamp(Stamp[] elements) {
        super(laneOps(ArithmeticOpTable.forStamp(elements[0])));
        this.elements = elements.clone();
    }

    public static VectorStamp create(Stamp[] elements) {
        return new VectorStamp(elements);
    }

    /**
     * A vector of {@code length} lanes that all have the stamp {@code element}.
     */
    public static VectorStamp create(Stamp element, int length) {
        // Every lane refers to the same element stamp, and the constructor's clone keeps this
        // array private; a length of 0 fails in the constructor.
        Stamp[] elements = new Stamp[length];
        Arrays.fill(elements, element);
        return new VectorStamp(elements);
    }

    /**
     * The lanes of {@code x} followed by the lanes of {@code y}.
     */
    public static VectorStamp concat(Stamp x, Stamp y) {
        // Both arguments must be vector stamps, or the casts throw. Example: lanes [a, b] and [c,
        // d, e] give [a, b, c, d, e], with the second vector's lanes starting at index 2.
        VectorStamp first = (VectorStamp) x;
        VectorStamp second = (VectorStamp) y;
        Stamp[] elements = Arrays.copyOf(first.elements, first.elements.length + second.elements.length);
        System.arraycopy(second.elements, 0, elements, first.elements.length, second.elements.length);
        return new VectorStamp(elements);
    }

    /**
     * The stamp of a lane-wise blend: a selection lane known to be 0 takes the lane of {@code x},
     * one known to be -1 the lane of {@code y}, and any other lane may be either.
     */
    public static VectorStamp join(Stamp x, Stamp y, Stamp selection) {
        VectorStamp first = (VectorStamp) x;
        VectorStamp second = (VectorStamp) y;
        VectorStamp select = (VectorStamp) selection;
        // The result has as many lanes as x, so y and selection need at least as many. Example:
        // selection lanes known as 0, -1 and unknown give x's lane 0, y's lane 1, and the meet of
        // both lane 2 stamps, which covers either choice.
        Stamp[] elements = new Stamp[first.getLength()];
        for (int i = 0; i < elements.length; i++) {
            Constant c = select.getElementStamp(i).asConstant();
            // A lane that is not a known 0 or -1 is read as 1, which selects neither input.
            long lane = c instanceof PrimitiveConstant ? ((PrimitiveConstant) c).asLong() : 1;
            elements[i] = lane == 0 ? first.elements[i] : lane == -1 ? second.elements[i] : first.elements[i].meet(second.elements[i]);
        }
        return new VectorStamp(elements);
    }

    public static boolean isVectorStamp(Stamp stamp) {
        return stamp instanceof VectorStamp;
    }

    /**
     * True when all lanes are of one kind and width, as a vector register holds them.
     */
    public static boolean isWellFormed(VectorStamp stamp) {
        // Each lane is compared only with lane 0, using compatibility as the lane stamps define
        // it.
        for (Stamp element : stamp.elements) {
            if (!element.isCompatible(stamp.elements[0])) {
                return false;
            }
        }
        return true;
    }

    public int getLength() {
        return elements.length;
    }

    public Stamp getElementStamp(int index) {
        return elements[index];
    }

    /**
     * Applies op to each lane and wraps the results in a new stamp of the same length; unary folds
     * and unrestricted lift a scalar operation this way.
     */
    private VectorStamp lanes(UnaryOperator<Stamp> op) {
        Stamp[] result = new Stamp[elements.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = op.apply(elements[i]);
        }
        return new VectorStamp(result);
    }

    private VectorStamp lanes(Stamp other, BinaryOperator<Stamp> op) {
        VectorStamp second = (VectorStamp) other;
        // Lanes pair up by index, so both stamps must have the same length; the assert checks this
        // only when assertions are enabled.
        assert second.elements.length == elements.length : this + " and " + other + " differ in length";
        Stamp[] result = new Stamp[elements.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = op.apply(elements[i], second.elements[i]);
        }
        return new VectorStamp(result);
    }

    @Override
    public ResolvedJavaType javaType(MetaAccessProvider metaAccess) {
        // At the Java level a vector is a reference.
        return metaAccess.lookupJavaType(Object.class);
    }

    /**
     * A vector travels as an object on the Java stack, matching the Object type javaType reports.
     */
    @Override
    public JavaKind getStackKind() {
        return JavaKind.Object;
    }

    @Override
    public LIRKind getLIRKind(LIRKindTool tool) {
        // The tool must also be a VectorLirKindSource, or the cast throws; the kind is built from
        // the lane count and lane 0's LIR kind.
        return ((VectorLirKindSource) tool).createVectorKind(elements.length, elements[0].getLIRKind(tool));
    }

    @Override
    public Stamp meet(Stamp other) {
        // Lane i of the result depends only on lane i of both stamps; other must be a vector stamp
        // of the same length.
        return lanes(other, Stamp::meet);
    }

    @Override
    public Stamp join(Stamp other) {
        // Joins lane by lane under the same rules as meet.
        return lanes(other, Stamp::join);
    }

    @Override
    public Stamp unrestricted() {
        // Each lane becomes unrestricted on its own, and the lane count stays the same.
        return lanes(Stamp::unrestricted);
    }

    @Override
    public Stamp constant(Constant c, MetaAccessProvider meta) {
        // c must be a VectorConstant with at least as many elements as this stamp has lanes; each
        // lane stamp turns its own element into a constant stamp.
        VectorConstant vector = (VectorConstant) c;
        Stamp[] result = new Stamp[elements.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = elements[i].constant(vector.getElement(i), meta);
        }
        return new VectorStamp(result);
    }

    @Override
    public boolean isCompatible(Stamp other) {
        // A non-vector, or a vector of another length, is never compatible; otherwise every pair
        // of lanes at the same index must be compatible.
        if (!(other instanceof VectorStamp) || ((VectorStamp) other).elements.length != elements.length) {
            return false;
        }
        for (int i = 0; i < elements.length; i++) {
            if (!elements[i].isCompatible(((VectorStamp) other).elements[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean hasValues() {
        // One lane that can hold no value means the vector can hold no value either.
        for (Stamp element : elements) {
            if (!element.hasValues()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The vector of the lane constants when every lane is a constant.
     */
    @Override
    public Constant asConstant() {
        // Returns null at the first lane that is not constant, so a partly constant vector is not
        // a constant.
        Constant[] constants = new Constant[elements.length];
        for (int i = 0; i < constants.length; i++) {
            constants[i] = elements[i].asConstant();
            if (constants[i] == null) {
                return null;
            }
        }
        return new VectorConstant(constants);
    }

    @Override
    public boolean equals(Object obj) {
        // Only the lane stamps are compared, since the operation table follows from lane 0;
        // hashCode hashes the same lanes, which keeps the two consistent.
        return obj instanceof VectorStamp && Arrays.equals(elements, ((VectorStamp) obj).elements);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(elements);
    }

    @Override
    public String toString() {
        return "vector" + Arrays.toString(elements);
    }

    private static ArithmeticOpTable laneOps(ArithmeticOpTable ops) {
        // The map is static and shared by every user of this class, so access is synchronized; the
        // identity map keys on the table object, giving one lane-wise table per lane table.
        synchronized (LANE_OPS) {
            return LANE_OPS.computeIfAbsent(ops, VectorStamp::createLaneOps);
        }
    }

    private static ArithmeticOpTable createLaneOps(ArithmeticOpTable e) {
        // Wraps each entry of the lane table in a lane-wise version, in the order the
        // ArithmeticOpTable constructor takes them; a null entry stays null, so an operation the
        // lanes lack is lacking for the vector too.
        return new ArithmeticOpTable(unary(e.getNeg()), binary(e.getAdd()), binary(e.getSub()), binary(e.getMul()), binary(e.getMulHigh()), binary(e.getUMulHigh()), binary(e.getDiv()),
                        binary(e.getRem()), unary(e.getNot()), binary(e.getAnd()), binary(e.getOr()), binary(e.getXor()), shift(e.getShl()), shift(e.getShr()), shift(e.getUShr()),
                        unary(e.getAbs()), unary(e.getSqrt()), binary(e.getMin()), binary(e.getMax()), binary(e.getUMin()), binary(e.getUMax()), convert(e.getZeroExtend()),
                        convert(e.getSignExtend()), convert(e.getNarrow()), floatConverts(e));
    }

    /**
     * The vector of the constants {@code lane} gives for each index; null when a lane does not
     * fold.
     */
    private static Constant foldLanes(int length, IntFunction<Constant> lane) {
        // Example: if lane 0 folds and lane 1 gives null, the loop returns null at index 1 and
        // folds no later lane.
        Constant[] result = new Constant[length];
        for (int i = 0; i < length; i++) {
            result[i] = lane.apply(i);
            if (result[i] == null) {
                return null;
            }
        }
        return new VectorConstant(result);
    }

    private static <T> UnaryOp<T> unary(UnaryOp<T> op) {
        // The wrapper keeps the lane op's name; foldConstant folds each element of a
        // VectorConstant, and foldStamp maps each lane stamp.
        return op == null ? null : new UnaryOp<T>(op.toString()) {
            @Override
            public Constant foldConstant(Constant value) {
                VectorConstant x = (VectorConstant) value;
                return foldLanes(x.getLength(), i -> op.foldConstant(x.getElement(i)));
            }

            @Override
            public Stamp foldStamp(Stamp stamp) {
                return ((VectorStamp) stamp).lanes(op::foldStamp);
            }
        };
    }

    private static <T> BinaryOp<T> binary(BinaryOp<T> op) {
        // Associativity and commutativity are copied from the lane op, since applying it lane by
        // lane keeps both; unwrap gives back the lane op.
        return op == null ? null : new BinaryOp<T>(op.toString(), op.isAssociative(), op.isCommutative()) {
            @Override
            public Constant foldConstant(Constant a, Constant b) {
                VectorConstant x = (VectorConstant) a;
                VectorConstant y = (VectorConstant) b;
                return foldLanes(x.getLength(), i -> op.foldConstant(x.getElement(i), y.getElement(i)));
            }

            @Override
            public Stamp foldStamp(Stamp a, Stamp b) {
                return ((VectorStamp) a).lanes(b, op::foldStamp);
            }

            @Override
            public BinaryOp<T> unwrap() {
                return op;
            }
        };
    }

    /** Each lane is converted on its own. */
    private static FloatConvertOp[] floatConverts(ArithmeticOpTable e) {
        // One slot per FloatConvert value, indexed by ordinal; conversions the lane table lacks
        // stay null.
        FloatConvertOp[] ops = new FloatConvertOp[FloatConvert.values().length];
        for (FloatConvert c : FloatConvert.values()) {
            FloatConvertOp op = e.getFloatConvert(c);
            ops[c.ordinal()] = op == null ? null : new FloatConvertOp(c) {
                @Override
                public Stamp foldStamp(Stamp stamp) {
                    return ((VectorStamp) stamp).lanes(op::foldStamp);
                }
            };
        }
        return ops;
    }

    /** Every lane is shifted by the same scalar amount. */
    private static <T> ShiftOp<T> shift(ShiftOp<T> op) {
        return op == null ? null : new ShiftOp<T>(op.toString()) {
            @Override
            public Constant foldConstant(Constant value, int amount) {
                VectorConstant x = (VectorConstant) value;
                return foldLanes(x.getLength(), i -> op.foldConstant(x.getElement(i), amount));
            }

            @Override
            public Stamp foldStamp(Stamp stamp, IntegerStamp amount) {
                return ((VectorStamp) stamp).lanes(s -> op.foldStamp(s, amount));
            }

            @Override
            public int getShiftAmountMask(Stamp stamp) {
                // The mask comes from lane 0, which stands for every lane of a well-formed vector.
                return op.getShiftAmountMask(((VectorStamp) stamp).elements[0]);
            }
        };
    }

    /** The bit widths are those of one lane. */
    private static <T> IntegerConvertOp<T> convert(IntegerConvertOp<T> op) {
        return op == null ? null : new IntegerConvertOp<T>(op.toString()) {
            @Override
            public Constant foldConstant(int inputBits, int resultBits, Constant value) {
                VectorConstant x = (VectorConstant) value;
                return foldLanes(x.getLength(), i -> op.foldConstant(inputBits, resultBits, x.getElement(i)));
            }

            @Override
            public Stamp foldStamp(int inputBits, int resultBits, Stamp stamp) {
                return ((VectorStamp) stamp).lanes(s -> op.foldStamp(inputBits, resultBits, s));
            }
        };
    }
}

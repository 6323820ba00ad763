/*
 * Supplies the AArch64 lane counts and cost answers used by the vectorizer. Most cost methods
 * first check the public static switches, the vectorSupported flag, a count above one and the
 * ASIMD CPU feature. If those pass, computeVectorLength derives a lane count from the element size
 * and the register width; otherwise the method returns a scalar answer of 1, or 0 for reductions.
 * Arithmetic ops are also checked against the static OpKindTable, and float conversions against a
 * fixed list. getSupportedOps builds and caches patterns whose cost lambdas call back into these
 * same methods, and the static flags are shared by every instance and read on each call.
 */
package com.oracle.graal.enterprise.vector;

import com.oracle.graal.enterprise.matching.Pattern;
import com.oracle.graal.enterprise.vectorplugins.VectorEqualsNode;
import com.oracle.graal.enterprise.vectorops.ConditionalVectorOperation;
import com.oracle.graal.enterprise.vectorops.ConvertVectorOperation;
import com.oracle.graal.enterprise.patterns.SingleNodePattern;
import com.oracle.graal.enterprise.vectorops.ReadVectorOperation;
import com.oracle.graal.enterprise.vectorops.WriteVectorOperation;
import com.oracle.graal.enterprise.vectorcore.VectorCostModel;

import java.util.function.Function;

import jdk.vm.ci.aarch64.AArch64;
import jdk.vm.ci.aarch64.AArch64Kind;
import jdk.vm.ci.code.CodeUtil;

import org.graalvm.collections.EconomicMap;
import org.graalvm.compiler.asm.aarch64.ASIMDKind;
import org.graalvm.compiler.core.common.calc.CanonicalCondition;
import org.graalvm.compiler.core.common.calc.FloatConvert;
import org.graalvm.compiler.core.common.type.AbstractObjectStamp;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.IntegerConvertOp;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.Op;
import org.graalvm.compiler.core.common.type.FloatStamp;
import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.core.common.type.PrimitiveStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.nodes.ArithmeticOperation;
import org.graalvm.compiler.nodes.LogicNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.nodes.calc.FloatDivNode;
import org.graalvm.compiler.nodes.calc.IntegerEqualsNode;
import org.graalvm.compiler.nodes.calc.MulNode;
import org.graalvm.compiler.nodes.calc.SqrtNode;
import org.graalvm.compiler.nodes.calc.SubNode;
import org.graalvm.compiler.replacements.nodes.ReverseBytesNode;

/**
 * AArch64-specific implementation of vector length and cost model.
 */
public class AArch64VectorLengthProvider extends VectorCostModel {
    /**
     * Read by isVectorizable, so clearing it makes every gated cost method take its scalar
     * fallback.
     */
    public static boolean simdEnabled = true;

    public static boolean unaryVectorEnabled = true;

    public static boolean arithmeticVectorEnabled = true;

    public static boolean convertVectorEnabled = true;

    public static boolean compareVectorEnabled = true;

    public static boolean conditionVectorEnabled = true;

    /**
     * Gates getMemoryCost, which prices vector reads and writes.
     */
    public static boolean bitwiseVectorEnabled = true;

    public static boolean reduceVectorEnabled = true;

    /**
     * Gates getElementSizeForCount and, through it, getVectorLength and the pattern cost lambdas
     * built on it.
     */
    public static boolean selectVectorEnabled = true;

    /**
     * When cleared, getSupportedOps returns the empty NO_OPS array without building or touching
     * the cache.
     */
    public static boolean vectorOpsEnabled = true;

    /**
     * Checked in computeVectorLength: while false, object stamps get a lane count of 1.
     */
    public static boolean objectStampsAllowed = false;

    private static final Pattern<?>[] NO_OPS = new Pattern<?>[]{};

    private static final int DEFAULT_REGISTER_BYTES = 16;

    private final AArch64 arch;
    private final boolean vectorSupported;
    /**
     * Returned as is by getRegisterCount.
     */
    private final int maxVectorBytes2;

    /**
     * Vector register width in bytes used to bound lanes, capped at DEFAULT_REGISTER_BYTES by the
     * constructor.
     */
    private final int registerBytes;

    /**
     * Built on the first getSupportedOps call while vectorOpsEnabled is set, then reused by later
     * calls.
     */
    private Pattern<?>[] cachedVectorOps;

    /**
     * Uses the default 16-byte register width.
     */
    public AArch64VectorLengthProvider(AArch64 arch, boolean vectorSupported, int maxVectorLength, int maxVectorBytes) {
        this(arch, vectorSupported, maxVectorLength, maxVectorBytes, DEFAULT_REGISTER_BYTES);
    }

    /**
     * Assumes vector support is present; the ASIMD feature is still checked on every query.
     */
    public AArch64VectorLengthProvider(AArch64 arch, int maxVectorLength, int maxVectorBytes, int registerBytes) {
        this(arch, true, maxVectorLength, maxVectorBytes, registerBytes);
    }

    private AArch64VectorLengthProvider(AArch64 arch, boolean vectorSupported, int maxVectorLength, int maxVectorBytes, int registerBytes) {
        super(maxVectorLength);
        this.arch = arch;
        this.vectorSupported = vectorSupported;
        this.maxVectorBytes2 = maxVectorBytes;
        // Passing 32 yields 16 and passing 8 yields 8; the power-of-two assertion keeps
        // registerBytes / elementSize a whole power of two in computeVectorLength.
        this.registerBytes = Math.min(DEFAULT_REGISTER_BYTES, registerBytes);
        assert CodeUtil.isPowerOf2(this.registerBytes);
    }

    @Override
    public int getVectorLength(Stamp stamp) {
        // Passing Integer.MAX_VALUE as the count asks for the full register: for a long stamp with
        // 16-byte registers this gives 16 / 8 = 2 lanes, and 1 if vectorization is off.
        return getElementSizeForCount(stamp, Integer.MAX_VALUE);
    }

    @Override
    public int getVectorLengthWithFactor(Stamp stamp, int count) {
        assert isVectorizable(stamp);
        AArch64Kind kind;
        switch (getElementSize(stamp)) {
            case 1:
                kind = AArch64Kind.BYTE;
                break;
            case 2:
                kind = AArch64Kind.WORD;
                break;
            case 4:
                kind = stamp instanceof FloatStamp ? AArch64Kind.SINGLE : AArch64Kind.DWORD;
                break;
            case 8:
                kind = stamp instanceof FloatStamp ? AArch64Kind.DOUBLE : AArch64Kind.QWORD;
                break;
            default:
                throw GraalError.shouldNotReachHere("Unexpected element size.");
        }

        return ASIMDKind.getASIMDKind(kind, count).getVectorLength();
    }

    @Override
    public int getElementSizeForCount(Stamp stamp, int count) {
        if (selectVectorEnabled && isVectorizable(count)) {
            return computeVectorLength(stamp, count);
        }

        return 1;
    }

    @Override
    public int getArithmeticOpCost(Stamp stamp, int count, Op op) {
        // Ops with no entry in OpKindTable for this stamp's kind stay scalar; for example, 64-bit
        // integer multiply is not registered, so a long MulNode costs 1.
        if (arithmeticVectorEnabled && isVectorizable(count)) {
            if (!OpKindTable.supportsOp(op, stamp)) {
                return 1;
            }

            return computeVectorLength(stamp, count);
        }

        return 1;
    }

    @Override
    public boolean isSupportedArithmetic(ArithmeticOperation operation, Stamp stamp) {
        return false;
    }

    @Override
    public int getIntegerConvertCost(Stamp stamp, Stamp otherStamp, int count, IntegerConvertOp<?> op) {
        if (convertVectorEnabled && isVectorizable(count)) {
            if (!ConvertChecks.bothPrimitive(otherStamp, stamp)) {
                return 1;
            }

            // Uses the narrower side's lane count: int to long with count 8 gives min(4, 2) = 2
            // lanes with 16-byte registers.
            return Integer.min(computeVectorLength(otherStamp, count), computeVectorLength(stamp, count));
        }

        return 1;
    }

    @Override
    public int getFloatConvertCost(Stamp stamp, Stamp otherStamp, int count, FloatConvert convert) {
        if (convertVectorEnabled && isVectorizable(count)) {
            if (!ConvertChecks.isSupportedConvert(convert)) {
                return 1;
            }

            // Only the conversions accepted by ConvertChecks.isSupportedConvert are priced as
            // vectors.
            return Integer.min(computeVectorLength(otherStamp, count), computeVectorLength(stamp, count));
        }

        return 1;
    }

    @Override
    public int getMemoryCost(Stamp stamp, int count) {
        if (bitwiseVectorEnabled && isVectorizable(count)) {
            return computeVectorLength(stamp, count);
        }

        return 1;
    }

    @Override
    public int getConditionCost(LogicNode node, int count) {
        if (conditionVectorEnabled && isVectorizable(count)) {
            // Pricing of logic nodes is left to the superclass once the gating checks pass.
            return super.getLogicNodeCost(node, count);
        }

        return 1;
    }

    @Override
    public int getCompareCost(Stamp stamp, CanonicalCondition condition, int count) {
        if (compareVectorEnabled && isVectorizable(count)) {
            return computeVectorLength(stamp, count);
        }

        return 1;
    }

    @Override
    public int getPackCost(Stamp stamp, Stamp otherStamp, int count) {
        return 1;
    }

    @Override
    public int getUnaryCost(Stamp stamp, int count) {
        if (unaryVectorEnabled && isVectorizable(count)) {
            return computeVectorLength(stamp, count);
        }

        return 1;
    }

    @Override
    public int getReduceCost(Stamp stamp, int count) {
        if (reduceVectorEnabled && isVectorizable(count)) {
            return computeVectorLength(stamp, count);
        }

        // The fallback here is 0 rather than the 1 the other cost methods return.
        return 0;
    }

    @Override
    public int getRegisterCount() {
        return maxVectorBytes2;
    }

    private Pattern<?>[] createVectorOps() {
        // Each SingleNodePattern gets a cost lambda and a factory lambda. The cost lambda returns
        // the smaller of the incoming r and this provider's cost for stamp t at its full register
        // lane count, so a cap in r or an unsupported op lowers the result. The factory rebuilds
        // the node from its input list l, and IntegerEqualsNode inputs become a VectorEqualsNode.
        return new Pattern<?>[]{
                new ReadVectorOperation(),
                new WriteVectorOperation(),
                new ConvertVectorOperation(),
                new ConditionalVectorOperation(),
                new SingleNodePattern(AddNode.TYPE, 2, (t, r) -> Math.min(r, getArithmeticOpCost(t, getVectorLength(t), ArithmeticOpTable.forStamp(t).getAdd())), l -> AddNode.create(l.get(0), l.get(1), NodeView.DEFAULT)),
                new SingleNodePattern(SubNode.TYPE, 2, (t, r) -> Math.min(r, getArithmeticOpCost(t, getVectorLength(t), ArithmeticOpTable.forStamp(t).getSub())), l -> SubNode.create(l.get(0), l.get(1), NodeView.DEFAULT)),
                new SingleNodePattern(MulNode.TYPE, 5, (t, r) -> Math.min(r, getArithmeticOpCost(t, getVectorLength(t), ArithmeticOpTable.forStamp(t).getMul())), l -> MulNode.create(l.get(0), l.get(1), NodeView.DEFAULT)),
                new SingleNodePattern(FloatDivNode.TYPE, 5, (t, r) -> Math.min(r, getArithmeticOpCost(t, getVectorLength(t), ArithmeticOpTable.forStamp(t).getDiv())), l -> FloatDivNode.create(l.get(0), l.get(1), NodeView.DEFAULT)),
                new SingleNodePattern(SqrtNode.TYPE, 16, (t, r) -> Math.min(r, getArithmeticOpCost(t, getVectorLength(t), ArithmeticOpTable.forStamp(t).getSqrt())), l -> SqrtNode.create(l.get(0), NodeView.DEFAULT)),
                new SingleNodePattern(IntegerEqualsNode.TYPE, 2, (t, r) -> Math.min(r, getCompareCost(t, CanonicalCondition.EQ, getVectorLength(t))), l -> new VectorEqualsNode(l.get(0), l.get(1))),
                new SingleNodePattern(ReverseBytesNode.TYPE, 3, (t, r) -> Math.min(r, getVectorLength(t)), l -> new ReverseBytesNode(l.get(0))),
        };
    }

    @Override
    public Pattern<?>[] getSupportedOps() {
        // Checked on every call, so the flag overrides a cache that is already built.
        if (!vectorOpsEnabled) {
            return NO_OPS;
        }

        if (cachedVectorOps == null) {
            cachedVectorOps = createVectorOps();
        }

        return cachedVectorOps;
    }

    @Override
    public boolean hasScalarFallback() {
        // Requires both the AES and ASIMD CPU features
        return arch.getFeatures().contains(AArch64.CPUFeature.AES) && arch.getFeatures().contains(AArch64.CPUFeature.ASIMD);
    }

    private boolean isVectorizable(int count) {
        // A count of 0 or 1 never vectorizes, whatever the flags say.
        return simdEnabled && vectorSupported && count > 1 && arch.getFeatures().contains(AArch64.CPUFeature.ASIMD);
    }

    /**
     * Example with 16-byte registers: an int stamp with count 7 has maxCount 4, so lanes = 4,
     * which meets its minimum of 2 and is returned. A float stamp with count 3 gets
     * highestOneBit(3) = 2 lanes, below its minimum of 4, so 1 is returned. A byte stamp with
     * count 3 likewise gets 2 lanes, below 4, and falls back to 1.
     */
    private int computeVectorLength(Stamp stamp, int count) {
        if (!isVectorizable(stamp)) {
            return 1;
        }

        if (stamp instanceof AbstractObjectStamp && !objectStampsAllowed) {
            return 1;
        }

        int elementSize = getElementSize(stamp);
        int maxCount = registerBytes / elementSize;
        assert CodeUtil.isPowerOf2(maxCount);

        // Counts within the register are rounded down to a power of two; larger counts are clamped
        // to the register's lane capacity.
        int lanes = count <= maxCount ? Integer.highestOneBit(count) : maxCount;

        // Smallest lane count for which a vector is used
        int minLanes = 0;
        // With 8-byte registers a long stamp gets maxCount 1, which is below its minimum of 2 and
        // so always stays scalar.
        switch (elementSize) {
            case Byte.BYTES:
                minLanes = 4;
                break;
            case Short.BYTES:
                minLanes = 2;
                break;
            case Integer.BYTES:
                minLanes = stamp instanceof FloatStamp ? 4 : 2;
                break;
            case Long.BYTES:
                minLanes = 2;
                break;
            default:
                throw GraalError.shouldNotReachHere("Unexpected element size.");
        }

        if (lanes < minLanes) {
            return 1;
        }

        return lanes;
    }

    private static final class ConvertChecks {
        /**
         * Argument order does not matter; both stamps must be primitive for a vector conversion to
         * be priced.
         */
        public static boolean bothPrimitive(Stamp stamp, Stamp otherStamp) {
            return stamp instanceof PrimitiveStamp && otherStamp instanceof PrimitiveStamp;
        }

        /**
         * Exactly five FloatConvert values are accepted: D2L, I2F, D2F, F2D and L2D. Every other
         * conversion is priced as scalar.
         */
        public static boolean isSupportedConvert(FloatConvert convert) {
            switch (convert) {
                case D2L:
                case I2F:
                case D2F:
                    return true;
                case F2D:
                case L2D:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Maps each arithmetic Op to the AArch64 kinds it may run on as a vector; it is filled once in
     * the static initializer and then only read.
     */
    private static final class OpKindTable {
        private static final AArch64Kind[] floatKinds = new AArch64Kind[]{
                AArch64Kind.SINGLE,
                AArch64Kind.DOUBLE
        };
        private static final AArch64Kind[] integerKinds = new AArch64Kind[]{
                AArch64Kind.BYTE,
                AArch64Kind.WORD,
                AArch64Kind.DWORD,
                AArch64Kind.QWORD
        };

        /**
         * QWORD is left out, so 64-bit integer multiply has no vector entry.
         */
        private static final AArch64Kind[] mulKinds = new AArch64Kind[]{
                AArch64Kind.BYTE,
                AArch64Kind.WORD,
                AArch64Kind.DWORD
        };

        /**
         * Used both as the skip marker checked by identity in register and as the default result
         * for unregistered ops in supportsOp.
         */
        private static final AArch64Kind[] noKinds = new AArch64Kind[0];

        protected static final EconomicMap<Op, AArch64Kind[]> opKinds = EconomicMap.create();

        static {
            // Each call registers the integer-table op and the float-table op separately; passing
            // noKinds leaves that side unregistered, so for example integer division, sqrt, min
            // and max have no integer entry.
            register(ArithmeticOpTable::getNeg, integerKinds, floatKinds);

            register(ArithmeticOpTable::getAdd, integerKinds, floatKinds);

            register(ArithmeticOpTable::getSub, integerKinds, floatKinds);

            register(ArithmeticOpTable::getMul, mulKinds, floatKinds);

            register(ArithmeticOpTable::getDiv, noKinds, floatKinds);

            register(ArithmeticOpTable::getNot, integerKinds, noKinds);

            register(ArithmeticOpTable::getAnd, integerKinds, floatKinds);

            register(ArithmeticOpTable::getOr, integerKinds, floatKinds);

            register(ArithmeticOpTable::getXor, integerKinds, noKinds);

            register(ArithmeticOpTable::getShl, integerKinds, noKinds);

            register(ArithmeticOpTable::getShr, integerKinds, noKinds);

            register(ArithmeticOpTable::getUShr, integerKinds, noKinds);

            register(ArithmeticOpTable::getAbs, integerKinds, floatKinds);

            register(ArithmeticOpTable::getSqrt, noKinds, floatKinds);

            register(ArithmeticOpTable::getMin, noKinds, floatKinds);

            register(ArithmeticOpTable::getMax, noKinds, floatKinds);
        }

        /**
         * The op getter is applied once to IntegerStamp.OPS and once to FloatStamp.OPS, so integer
         * and float variants of the same operation are stored as distinct keys.
         */
        private static void register(Function<ArithmeticOpTable, Op> op, AArch64Kind[] kinds, AArch64Kind[] otherKinds) {
            if (kinds != noKinds) {
                opKinds.put(op.apply(IntegerStamp.OPS), kinds);
            }

            if (otherKinds != noKinds) {
                opKinds.put(op.apply(FloatStamp.OPS), otherKinds);
            }
        }

        private static boolean matchesKind(Stamp stamp, AArch64Kind kind) {
            if (!(stamp instanceof PrimitiveStamp)) {
                return false;
            }

            PrimitiveStamp primitive = (PrimitiveStamp) stamp;

            // Compares whole bytes from the stamp's bit width, so a 32-bit IntegerStamp matches
            // DWORD and a 64-bit FloatStamp matches DOUBLE; a float stamp never matches an integer
            // kind.
            int bytes = primitive.getBits() / 8;
            switch (kind) {
                case BYTE:
                    return primitive instanceof IntegerStamp && bytes == AArch64Kind.BYTE.getSizeInBytes();
                case WORD:
                    return primitive instanceof IntegerStamp && bytes == AArch64Kind.WORD.getSizeInBytes();
                case DWORD:
                    return primitive instanceof IntegerStamp && bytes == AArch64Kind.DWORD.getSizeInBytes();
                case QWORD:
                    return primitive instanceof IntegerStamp && bytes == AArch64Kind.QWORD.getSizeInBytes();
                case SINGLE:
                    return primitive instanceof FloatStamp && bytes == AArch64Kind.SINGLE.getSizeInBytes();
                case DOUBLE:
                    return primitive instanceof FloatStamp && bytes == AArch64Kind.DOUBLE.getSizeInBytes();
                default:
                    return false;
            }
        }

        public static boolean supportsOp(Op op, Stamp stamp) {
            // An op missing from the map yields noKinds, so the loop does not run and the result
            // is false.
            AArch64Kind[] kinds = opKinds.get(op, noKinds);
            for (AArch64Kind kind : kinds) {
                if (matchesKind(stamp, kind)) {
                    return true;
                }
            }

            return false;
        }
    }
}

/*
 * Answers the block vectorizer's questions about how many lanes an operation can use on AMD64,
 * given the CPU features and the VM's vector size limit. Almost every cost goes through
 * computeVectorLength, which turns an element count into a power-of-two lane count that fits a
 * register. Some costs then lower that count to 1 when no instruction exists. Unsupported ops go
 * through OpKindTable, unsigned compares through countLanes, and long-to-double conversions
 * through isPositive and isNegative. getSupportedOps builds the pattern list on its first call,
 * and the patterns' cost functions call back into these methods.
 */
package com.oracle.graal.enterprise.patterns2;

import com.oracle.graal.enterprise.matching.Pattern;
import com.oracle.graal.enterprise.patterns.ConstantPattern;
import com.oracle.graal.enterprise.patterns.ContiguousAccessPattern;
import com.oracle.graal.enterprise.patterns.PhiOp;
import com.oracle.graal.enterprise.patterns.ScalarToVectorPattern;
import com.oracle.graal.enterprise.patterns.ShortCircuitOrPattern;
import com.oracle.graal.enterprise.patterns.SingleNodePattern;
import com.oracle.graal.enterprise.patterns.VectorToScalarPattern;
import com.oracle.graal.enterprise.vectorcore.VectorCostModel;
import com.oracle.graal.enterprise.vectorops.ConditionalVectorOperation;
import com.oracle.graal.enterprise.vectorops.ConvertVectorOperation;
import com.oracle.graal.enterprise.vectorops.ReadVectorOperation;
import com.oracle.graal.enterprise.vectorops.WriteVectorOperation;
import com.oracle.graal.enterprise.vectorplugins.VectorEqualsNode;

import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.amd64.AMD64Kind;

import org.graalvm.compiler.asm.amd64.AVXKind;
import org.graalvm.compiler.core.common.calc.CanonicalCondition;
import org.graalvm.compiler.core.common.calc.FloatConvert;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.IntegerConvertOp;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.Op;
import org.graalvm.compiler.core.common.type.FloatStamp;
import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.core.common.type.PrimitiveStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.nodes.ArithmeticOperation;
import org.graalvm.compiler.nodes.LogicNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.nodes.calc.FloatDivNode;
import org.graalvm.compiler.nodes.calc.IntegerEqualsNode;
import org.graalvm.compiler.nodes.calc.MulNode;
import org.graalvm.compiler.nodes.calc.SqrtNode;
import org.graalvm.compiler.nodes.calc.SubNode;

/**
 * AMD64 vector cost model. The vector code uses VEX encoded instructions, so AVX is required. A
 * vector register holds 16 bytes, 32 with AVX for float lanes and with AVX2 for all lanes, 64 with
 * AVX512F, and never more than the VM's maxVectorSize. Results are in lanes, with 1 meaning scalar.
 */
public class AMD64LoweringConfig extends VectorCostModel {

    /**
     * Whether a count may rely on an emulation of an operation the instructions lack.
     */
    public enum Answer {
        /**
         * YES lets countLanes keep the full lane count of an unsigned compare even without AVX512
         * compare instructions; NO applies the feature checks.
         */
        YES,
        NO
    }

    /**
     * Supplies the CPU feature set that every count checks, and the byte order given to the
     * scalar/vector conversion patterns.
     */
    private final AMD64 arch;
    /**
     * A cap in bytes on the register size; 0 or less means no cap, as registerBytes shows.
     */
    private final int maxVectorSize;

    /**
     * Left null until getSupportedOps first runs.
     */
    private Pattern<?>[] cachedVectorOps;

    /**
     * Object lanes are sized as the element size of Object arrays; they stay scalar, so the object
     * alignment does not limit any count.
     */
    public AMD64LoweringConfig(AMD64 arch, int arrayIndexScale, int objectAlignment, int maxVectorSize) {
        super(arrayIndexScale);
        this.arch = arch;
        this.maxVectorSize = maxVectorSize;
    }

    /**
     * A lane known to be in [0, 2^52), so an L2D conversion can use the positive magic constant:
     * the sum keeps the constant's exponent only while the lane fits in the 52 mantissa bits.
     */
    public static boolean isPositive(IntegerStamp stamp) {
        return stamp.lowerBound() >= 0 && stamp.upperBound() < (1L << 52);
    }

    /**
     * A lane known to be in [-2^51, 0), the range the negative magic constant converts exactly.
     */
    public static boolean isNegative(IntegerStamp stamp) {
        return stamp.upperBound() < 0 && stamp.lowerBound() >= -(1L << 51);
    }

    private boolean has(AMD64.CPUFeature feature) {
        return arch.getFeatures().contains(feature);
    }

    /**
     * The width in bytes of one vector register for lanes of stamp. With AVX512F but not AVX512BW,
     * ints get 64, while shorts fall through to the next test and get 32 with AVX2 or 16 without
     * it. With AVX alone, floats and doubles get 32 and integers 16.
     */
    private int registerBytes(Stamp stamp) {
        int bytes = 16;
        // 64-byte vectors of bytes and words need AVX512BW
        if (has(AMD64.CPUFeature.AVX512F) && (has(AMD64.CPUFeature.AVX512BW) || getElementSize(stamp) >= 4)) {
            bytes = 64;
        } else if (has(AMD64.CPUFeature.AVX2) || (has(AMD64.CPUFeature.AVX) && stamp instanceof FloatStamp)) {
            bytes = 32;
        }
        // For example, AVX512F with maxVectorSize 32 gives 32, and maxVectorSize 0 keeps the
        // feature width.
        return maxVectorSize > 0 ? Math.min(bytes, maxVectorSize) : bytes;
    }

    /**
     * Any element size other than 1, 2 or 4 maps to a quadword or double kind.
     */
    private static AMD64Kind kindOf(Stamp stamp, int elementSize) {
        switch (elementSize) {
            case 1:
                return AMD64Kind.BYTE;
            case 2:
                return AMD64Kind.WORD;
            case 4:
                return stamp instanceof FloatStamp ? AMD64Kind.SINGLE : AMD64Kind.DWORD;
            default:
                return stamp instanceof FloatStamp ? AMD64Kind.DOUBLE : AMD64Kind.QWORD;
        }
    }

    /**
     * A single element never vectorizes, and without AVX every count in this class comes out as 1.
     */
    private boolean isVectorizable(int count) {
        return count > 1 && has(AMD64.CPUFeature.AVX);
    }

    /**
     * The lane count for count elements of stamp: a power of two that fits in a register. The
     * smallest AMD64 vector holds 32 bits, and one of floats 128 bits, so fewer lanes than that
     * give 1. For example, with AVX2 ints and count 7 give 4, and bytes and count 3 give 1.
     */
    private int computeVectorLength(Stamp stamp, int count) {
        if (!isVectorizable(count) || !(stamp instanceof PrimitiveStamp)) {
            return 1;
        }
        int elementSize = getElementSize(stamp);
        // The number of lanes that fit in one register; for example, 32 bytes of AVX2 hold 8 ints.
        int maxCount = registerBytes(stamp) / elementSize;
        // A count above a full register is cut to the register's lane count; a smaller count is
        // rounded down to a power of two.
        int lanes = count <= maxCount ? Integer.highestOneBit(count) : maxCount;
        // The minimum is 16 / size for floats and at least 2 for integers. With AVX and floats,
        // count 3 gives 2 lanes, which is below the minimum of 4, so the result is 1; doubles with
        // count 3 give 2 lanes against a minimum of 2, so 2.
        return lanes < (stamp instanceof FloatStamp ? 16 / elementSize : Math.max(2, 4 / elementSize)) ? 1 : lanes;
    }

    /**
     * Integer.MAX_VALUE always exceeds the register's lane count, so the result is a full
     * register's lanes, for example 32 bytes with AVX2, or 1 without AVX or for a non-primitive
     * stamp.
     */
    @Override
    public int getVectorLength(Stamp stamp) {
        return getElementSizeForCount(stamp, Integer.MAX_VALUE);
    }

    /**
     * Asks AVXKind for the vector kind of count lanes of the element kind and returns its lane
     * count; unlike the other counts, it does not look at the CPU features or maxVectorSize.
     */
    @Override
    public int getVectorLengthWithFactor(Stamp stamp, int count) {
        return AVXKind.getAVXKind(kindOf(stamp, getElementSize(stamp)), count).getVectorLength();
    }

    /**
     * Returns the lane count from computeVectorLength, not a size in bytes.
     */
    @Override
    public int getElementSizeForCount(Stamp stamp, int count) {
        return computeVectorLength(stamp, count);
    }

    /**
     * An op with no instruction for this element kind costs 1 whatever the count. With AVX2, an
     * int multiply over 8 elements gives 8 and a long multiply gives 1.
     */
    @Override
    public int getArithmeticOpCost(Stamp stamp, int count, Op op) {
        return OpKindTable.supportsOp(op, stamp, has(AMD64.CPUFeature.AVX512F)) ? computeVectorLength(stamp, count) : 1;
    }

    @Override
    public boolean isSupportedArithmetic(ArithmeticOperation operation, Stamp stamp) {
        return OpKindTable.supportsOp(operation.getArithmeticOp(), stamp, has(AMD64.CPUFeature.AVX512F));
    }

    /**
     * The wider element limits the count: with AVX2, an int-to-long conversion over 8 elements
     * gives min(8, 4) = 4.
     */
    @Override
    public int getIntegerConvertCost(Stamp stamp, Stamp otherStamp, int count, IntegerConvertOp<?> op) {
        return Integer.min(computeVectorLength(stamp, count), computeVectorLength(otherStamp, count));
    }

    /**
     * L2D is emulated with a magic constant, which needs every lane known positive or known
     * negative; long conversions other than that have no instruction without AVX512DQ.
     */
    @Override
    public int getFloatConvertCost(Stamp stamp, Stamp otherStamp, int count, FloatConvert convert) {
        // Only the listed conversions and a bounded L2D keep vector lanes; any other conversion,
        // such as L2F or D2L, gives 1.
        switch (convert) {
            case I2F:
            case I2D:
            case F2I:
            case D2I:
            case F2D:
            case D2F:
                break;
            case L2D:
                // The long input may arrive on either side, so whichever stamp is an IntegerStamp
                // is checked.
                Stamp input = stamp instanceof IntegerStamp ? stamp : otherStamp;
                // A long stamp of [0, 1000] passes the positive test, while [-5, 5] fits neither
                // range and costs 1.
                if (!(input instanceof IntegerStamp) || !(isPositive((IntegerStamp) input) || isNegative((IntegerStamp) input))) {
                    return 1;
                }
                break;
            default:
                return 1;
        }
        return Integer.min(computeVectorLength(stamp, count), computeVectorLength(otherStamp, count));
    }

    @Override
    public int getMemoryCost(Stamp stamp, int count) {
        return computeVectorLength(stamp, count);
    }

    /**
     * The base class decides the count only when there are lanes to use; otherwise the cost is 1.
     */
    @Override
    public int getConditionCost(LogicNode node, int count) {
        return isVectorizable(count) ? super.getLogicNodeCost(node, count) : 1;
    }

    /**
     * Integer compares pass YES, so countLanes never lowers an unsigned compare through this path;
     * the NO check applies only to direct callers.
     */
    @Override
    public int getCompareCost(Stamp stamp, CanonicalCondition condition, int count) {
        if (stamp instanceof IntegerStamp) {
            return countLanes((IntegerStamp) stamp, condition, count, Answer.YES);
        }
        return computeVectorLength(stamp, count);
    }

    /**
     * Lanes for a compare of count elements. An unsigned compare has instructions only with
     * AVX512 (AVX512BW for bytes and words, AVX512VL below 64 bytes); without them it counts 1
     * unless emulated is YES.
     */
    public int countLanes(IntegerStamp stamp, CanonicalCondition condition, int count, Answer emulated) {
        int lanes = computeVectorLength(stamp, count);
        // Only an unsigned below compare, with the emulation refused and more than one lane, is
        // checked further.
        if (condition == CanonicalCondition.BT && emulated == Answer.NO && lanes > 1) {
            // A full register means 64 bytes, for example 16 ints under AVX512F.
            boolean fullRegister = lanes * getElementSize(stamp) == 64;
            // Ints and longs need AVX512F; bytes and shorts need AVX512BW. With AVX2 only, 8 ints
            // and NO give 1, while 16 ints under AVX512F fill a register and keep 16.
            boolean hasInstruction = stamp.getBits() >= Integer.SIZE ? has(AMD64.CPUFeature.AVX512F) : has(AMD64.CPUFeature.AVX512BW);
            if (!hasInstruction || !(fullRegister || has(AMD64.CPUFeature.AVX512VL))) {
                return 1;
            }
        }
        return lanes;
    }

    /**
     * Packing is always counted as one lane, whatever the stamps or count.
     */
    @Override
    public int getPackCost(Stamp stamp, Stamp otherStamp, int count) {
        return 1;
    }

    @Override
    public int getUnaryCost(Stamp stamp, int count) {
        return computeVectorLength(stamp, count);
    }

    /**
     * Gives 0, not 1, when the count can't vectorize.
     */
    @Override
    public int getReduceCost(Stamp stamp, int count) {
        return isVectorizable(count) ? computeVectorLength(stamp, count) : 0;
    }

    /**
     * AVX512F doubles the vector registers from 16 to 32.
     */
    @Override
    public int getRegisterCount() {
        return has(AMD64.CPUFeature.AVX512F) ? 32 : 16;
    }

    /**
     * The patterns the block vectorizer matches. Arity orders the alternatives of one node, so
     * fused add/sub (3) is preferred over plain add or sub (2).
     */
    private Pattern<?>[] createVectorOps() {
        // Each cost function lowers the offered count r to what the op supports at a full register
        // of stamp t, so an unsupported op brings it down to 1. The builder functions make the
        // vector node from the list of inputs.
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
                new AddSubPattern(),
                new PhiOp(),
                new ConstantPattern(),
                new ContiguousAccessPattern(),
                new ScalarToVectorPattern(arch.getByteOrder()),
                new VectorToScalarPattern(arch.getByteOrder()),
                new ShortCircuitOrPattern(),
        };
    }

    @Override
    public Pattern<?>[] getSupportedOps() {
        // The array is built once and then the same array is returned, so a caller that writes
        // into it changes it for every later caller.
        if (cachedVectorOps == null) {
            cachedVectorOps = createVectorOps();
        }
        return cachedVectorOps;
    }

    /**
     * The element kinds each vector arithmetic op has instructions for, looked up by op identity
     * against IntegerStamp.OPS and FloatStamp.OPS.
     */
    private static final class OpKindTable {
        /**
         * Each size is a distinct bit, so an OR of them is a set of element sizes and an AND tests
         * whether a size is in it.
         */
        private static final int BYTE = 1;
        private static final int WORD = 2;
        private static final int DWORD = 4;
        private static final int QWORD = 8;
        private static final int ALL = BYTE | WORD | DWORD | QWORD;

        /**
         * Float lanes support the float ops listed; integer ops give the set of element sizes in
         * bytes they work on.
         */
        private static boolean supportsOp(Op op, Stamp stamp, boolean avx512f) {
            // Object and other non-primitive lanes have no vector op.
            if (!(stamp instanceof PrimitiveStamp)) {
                return false;
            }
            // Sub-byte stamps such as a 1-bit boolean count as 1 byte; a long's 64 bits give 8.
            int size = Math.max(1, PrimitiveStamp.getBits(stamp) / Byte.SIZE);
            ArithmeticOpTable integer = IntegerStamp.OPS;
            ArithmeticOpTable floating = FloatStamp.OPS;
            // Float and double lanes have the same ops and no size restriction; other float ops,
            // such as remainder, give false.
            if (stamp instanceof FloatStamp) {
                return op == floating.getAdd() || op == floating.getSub() || op == floating.getMul() || op == floating.getDiv() || op == floating.getNeg() || op == floating.getAnd() ||
                                op == floating.getOr() || op == floating.getXor() || op == floating.getAbs() || op == floating.getSqrt() || op == floating.getMin() || op == floating.getMax();
            }
            // An integer op that is not listed, such as division, keeps the empty set and so gives
            // false.
            int sizes = 0;
            if (op == integer.getAdd() || op == integer.getSub() || op == integer.getNeg() || op == integer.getNot() || op == integer.getAnd() || op == integer.getOr() || op == integer.getXor()) {
                sizes = ALL;
            } else if (op == integer.getMul()) {
                // No byte multiply; a QWORD multiply needs AVX512DQ.
                sizes = WORD | DWORD;
            } else if (op == integer.getShl() || op == integer.getShr() || op == integer.getUShr()) {
                // No byte shifts; a QWORD arithmetic right shift (VPSRAQ) needs AVX512F.
                sizes = op == integer.getShr() && !avx512f ? WORD | DWORD : WORD | DWORD | QWORD;
            } else if (op == integer.getAbs()) {
                // A QWORD abs needs AVX512.
                sizes = BYTE | WORD | DWORD;
            }
            // An int multiply has size 4 in the set WORD | DWORD = 6, so 6 & 4 = 4 and it is
            // supported; a long multiply has 6 & 8 = 0 and is not.
            return (sizes & size) != 0;
        }
    }
}

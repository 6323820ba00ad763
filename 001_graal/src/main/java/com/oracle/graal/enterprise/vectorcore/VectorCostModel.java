/*
 * Describes a target's vector hardware so that vectorized code can be sized and priced. Subclasses
 * report per-stamp vector lengths, element sizes for a count, the cost of arithmetic, conversions,
 * memory, comparisons, packing, reductions and conditions, the register count and the supported
 * patterns. The base class derives and caches the largest vector length from the per-stamp
 * lengths. It also maps stamps to element byte sizes and prices logic nodes by delegating to the
 * compare and arithmetic costs. Capability flags default to vectorizing with no alignment
 * requirement, no extra lengths and no scalar fallback.
 */
package com.oracle.graal.enterprise.vectorcore;

import com.oracle.graal.enterprise.matching.Pattern;

import jdk.vm.ci.meta.JavaKind;

import org.graalvm.compiler.core.common.calc.CanonicalCondition;
import org.graalvm.compiler.core.common.calc.FloatConvert;
import org.graalvm.compiler.core.common.type.AbstractObjectStamp;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable;
import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.core.common.type.PrimitiveStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.nodes.ArithmeticOperation;
import org.graalvm.compiler.nodes.LogicConstantNode;
import org.graalvm.compiler.nodes.LogicNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ShortCircuitOrNode;
import org.graalvm.compiler.nodes.calc.CompareNode;
import org.graalvm.compiler.nodes.calc.IntegerTestNode;
import org.graalvm.compiler.nodes.calc.IsNullNode;
import org.graalvm.compiler.options.OptionValues;

public abstract class VectorCostModel {
    public abstract int getVectorLengthWithFactor(Stamp stamp, int factor);

    public abstract int getVectorLength(Stamp stamp);

    /**
     * Byte width of the widest vector; getElementSize also uses it as the size of an object
     * element.
     */
    protected final int maxVectorBytes;

    public VectorCostModel(int maxVectorBytes) {
        this.maxVectorBytes = maxVectorBytes;
        cachedMaxVectorLength = 0;
    }

    /**
     * Zero means not yet computed; only a positive result is reused by getMaxVectorLength.
     */
    protected int cachedMaxVectorLength;

    /**
     * Computes the largest vector length over all vectorizable kinds.
     *
     * @return the maximum vector length, cached after the first computation
     */
    public int getMaxVectorLength() {
        if (cachedMaxVectorLength > 0) {
            return cachedMaxVectorLength;
        }
        // Starts at -1, so if no stamp yields a positive length the result is zero or less, is
        // never treated as cached, and the loop reruns on each call.
        int length = -1;
        for (JavaKind kind : JavaKind.values()) {
            Stamp stamp;
            // Float and double get their own stamps, other primitives except Void get an integer
            // stamp of the kind's bit width, objects get a general object stamp, and Void and
            // Illegal are skipped.
            if (kind.isNumericFloat()) {
                stamp = StampFactory.forKind(kind);
            } else if (kind.isPrimitive() && kind != JavaKind.Void) {
                stamp = StampFactory.forInteger(kind.getBitCount());
            } else if (kind == JavaKind.Object) {
                stamp = StampFactory.object();
            } else {
                stamp = null;
            }
            if (stamp == null) {
                assert kind == JavaKind.Void || kind == JavaKind.Illegal;
            } else {
                length = Integer.max(length, getVectorLength(stamp));
            }
        }
        cachedMaxVectorLength = length;
        return cachedMaxVectorLength;
    }

    public int getElementSize(Stamp type) {
        assert isVectorizable(type) : "expected a vectrorizable stamp (either PrimitiveStamp or " +
                        "AbstractObjectStamp), got " + type.getClass().getSimpleName() + ": " + type;
        if (type instanceof PrimitiveStamp) {
            int bits = PrimitiveStamp.getBits(type);
            // Stamps narrower than a byte still take one byte: 1 bit gives 1, 32 bits give 4, and
            // 64 bits give 8.
            if (bits < Byte.SIZE) {
                return 1;
            } else {
                return bits / Byte.SIZE;
            }
        } else {
            return maxVectorBytes;
        }
    }

    public boolean isVectorizable(Stamp stamp) {
        return stamp instanceof PrimitiveStamp || stamp instanceof AbstractObjectStamp;
    }

    public abstract int getElementSizeForCount(Stamp stamp, int count);

    public abstract int getArithmeticOpCost(Stamp type, int count, ArithmeticOpTable.Op op);

    public abstract boolean isSupportedArithmetic(ArithmeticOperation op, Stamp type);

    public abstract int getIntegerConvertCost(Stamp input, Stamp result, int count,
                    ArithmeticOpTable.IntegerConvertOp<?> op);

    public abstract int getFloatConvertCost(Stamp input, Stamp result, int count,
                    FloatConvert op);

    public abstract int getMemoryCost(Stamp type, int count);

    public abstract int getConditionCost(LogicNode tripCountRel, int elementCount);

    /**
     * Chooses the cost by node class; a class not listed here is an error.
     */
    protected int getLogicNodeCost(LogicNode n, int elementCount) {
        if (n instanceof CompareNode) {
            CompareNode cmpNode = (CompareNode) n;
            assert cmpNode.getX().stamp(NodeView.DEFAULT).isCompatible(cmpNode.getY().stamp(NodeView.DEFAULT));
            // Prices the comparison by X's stamp; the assertion requires Y's stamp to be
            // compatible with it.
            Stamp type = cmpNode.getX().stamp(NodeView.DEFAULT);
            return getCompareCost(type, cmpNode.condition(), elementCount);
        } else if (n instanceof IsNullNode) {
            // A null check is priced as an equality comparison on an object stamp.
            return getCompareCost(StampFactory.forKind(JavaKind.Object), CanonicalCondition.EQ, elementCount);
        } else if (n instanceof ShortCircuitOrNode) {
            // An OR of two conditions costs a flat 1, whatever the element count.
            return 1;
        } else if (n instanceof LogicConstantNode) {
            Stamp type = n.stamp(NodeView.DEFAULT);
            // A constant condition is priced by the element size the subclass reports for this
            // count.
            return getElementSizeForCount(type, elementCount);
        } else if (n instanceof IntegerTestNode) {
            IntegerTestNode bTest = (IntegerTestNode) n;
            // counted as an AND followed by a comparison with zero
            int andCost = getArithmeticOpCost(bTest.getX().stamp(NodeView.DEFAULT), elementCount, IntegerStamp.OPS.getAnd());
            int compareCost = getCompareCost(bTest.getX().stamp(NodeView.DEFAULT), CanonicalCondition.EQ, elementCount);
            return andCost + compareCost;
        }
        throw GraalError.shouldNotReachHere("Unknown class: " + n.getClass());
    }

    public abstract int getCompareCost(Stamp type, CanonicalCondition condition, int elementCount);

    public abstract int getPackCost(Stamp fromStamp, Stamp toStamp, int count);

    public abstract int getUnaryCost(Stamp stamp, int count);

    public abstract int getReduceCost(Stamp stamp, int count);

    public abstract int getRegisterCount();

    /**
     * Zero unless a subclass overrides it; getOptionCost below works the same way.
     */
    public int getExtraCost(Stamp stamp, int count) {
        return 0;
    }

    public int getOptionCost(Stamp stamp, int count, OptionValues options) {
        return 0;
    }

    public abstract Pattern<?>[] getSupportedOps();

    public boolean supportsVectorization() {
        return true;
    }

    public boolean requiresAlignment() {
        return false;
    }

    public boolean supportsVectorLength(int length) {
        return false;
    }

    public boolean hasScalarFallback() {
        return false;
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.calc;

import org.graalvm.compiler.core.common.calc.CanonicalCondition;
import org.graalvm.compiler.core.common.calc.Condition;
import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.BinaryOpLogicNode;
import org.graalvm.compiler.nodes.LogicConstantNode;
import org.graalvm.compiler.nodes.LogicNegationNode;
import org.graalvm.compiler.nodes.LogicNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.spi.CanonicalizerTool;

import jdk.vm.ci.code.CodeUtil;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.ConstantReflectionProvider;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.PrimitiveConstant;
import jdk.vm.ci.meta.TriState;

/** A comparison of x and y under one of the canonical conditions. */
@NodeInfo(cycles = NodeCycles.CYCLES_1, size = NodeSize.SIZE_1)
public abstract class CompareNode extends BinaryOpLogicNode {
    protected final CanonicalCondition condition;
    protected final boolean unorderedIsTrue;

    protected CompareNode(NodeClass<? extends CompareNode> c, CanonicalCondition condition, boolean unorderedIsTrue, ValueNode x, ValueNode y) {
        super(c, x, y);
        this.condition = condition;
        this.unorderedIsTrue = unorderedIsTrue;
    }

    public final CanonicalCondition condition() {
        return condition;
    }

    public final boolean unorderedIsTrue() {
        return unorderedIsTrue;
    }

    /** A comparison under any condition, expressed with a canonical one, swapped or negated as needed. */
    public static LogicNode createAnyCompareNode(Condition condition, ValueNode x, ValueNode y, ConstantReflectionProvider constantReflection) {
        Condition.CanonicalizedCondition canonical = condition.canonicalize();
        ValueNode a = canonical.mustMirror() ? y : x;
        ValueNode b = canonical.mustMirror() ? x : y;
        LogicNode compare = createCompareNode(canonical.getCanonicalCondition(), a, b, constantReflection, NodeView.DEFAULT);
        return canonical.mustNegate() ? LogicNegationNode.create(compare) : compare;
    }

    public static LogicNode createCompareNode(CanonicalCondition condition, ValueNode x, ValueNode y, ConstantReflectionProvider constantReflection, NodeView view) {
        // Graal picks FloatLessThanNode for floating-point LT and object or pointer equality nodes
        // for reference EQ, and uses constantReflection; this stub ignores constantReflection and
        // builds integer nodes for every case except floating-point EQ.
        switch (condition) {
            case EQ:
                if (x.stamp(view) instanceof org.graalvm.compiler.core.common.type.FloatStamp) {
                    return FloatEqualsNode.create(x, y, view);
                }
                return IntegerEqualsNode.create(x, y, view);
            case LT:
                return IntegerLessThanNode.create(x, y, view);
            default:
                return IntegerBelowNode.create(x, y, view);
        }
    }

    /** Folds the comparison of two integer constants. */
    static LogicNode foldConstants(CanonicalCondition condition, ValueNode x, ValueNode y) {
        // Graal's comparison nodes also fold floating-point and object constants; this stub folds
        // only two integer constants, plus EQ of two constants that are equal.
        if (x.isConstant() && y.isConstant()) {
            Constant a = x.asConstant();
            Constant b = y.asConstant();
            if (a instanceof PrimitiveConstant && b instanceof PrimitiveConstant && ((PrimitiveConstant) a).getJavaKind().isNumericInteger() &&
                            ((PrimitiveConstant) b).getJavaKind().isNumericInteger()) {
                return LogicConstantNode.forBoolean(condition.asCondition().foldCondition(((JavaConstant) a).asLong(), ((JavaConstant) b).asLong(), false));
            }
            if (condition == CanonicalCondition.EQ && a.equals(b)) {
                return LogicConstantNode.forBoolean(true);
            }
        }
        return null;
    }

    @Override
    public Node canonical(CanonicalizerTool tool, ValueNode forX, ValueNode forY) {
        // Graal's integer comparisons fold a node compared with itself to a constant, such as x ==
        // x to true; this stub's canonical folds only constants and disjoint ranges.
        LogicNode folded = foldConstants(condition, forX, forY);
        if (folded != null) {
            return folded;
        }
        TriState fold = tryFold(forX.stamp(NodeView.DEFAULT), forY.stamp(NodeView.DEFAULT));
        if (fold.isKnown()) {
            return LogicConstantNode.forBoolean(fold.toBoolean());
        }
        return this;
    }

    /** Decides the comparison from integer ranges where they do not overlap. */
    @Override
    public TriState tryFold(Stamp xStampGeneric, Stamp yStampGeneric) {
        if (xStampGeneric instanceof IntegerStamp && yStampGeneric instanceof IntegerStamp) {
            IntegerStamp xs = (IntegerStamp) xStampGeneric;
            IntegerStamp ys = (IntegerStamp) yStampGeneric;
            if (xs.isEmpty() || ys.isEmpty()) {
                return TriState.UNKNOWN;
            }
            switch (condition) {
                case EQ:
                    if (xs.asConstant() != null && xs.asConstant().equals(ys.asConstant())) {
                        return TriState.TRUE;
                    }
                    // For integers, Graal's equality can also show from the known bits that two
                    // values differ; this stub decides inequality only from ranges that do not
                    // overlap.
                    if (xs.upperBound() < ys.lowerBound() || ys.upperBound() < xs.lowerBound()) {
                        return TriState.FALSE;
                    }
                    return TriState.UNKNOWN;
                case LT:
                    if (xs.upperBound() < ys.lowerBound()) {
                        return TriState.TRUE;
                    }
                    if (xs.lowerBound() >= ys.upperBound()) {
                        return TriState.FALSE;
                    }
                    return TriState.UNKNOWN;
                default:
                    if (Long.compareUnsigned(xs.unsignedUpperBound(), ys.unsignedLowerBound()) < 0) {
                        return TriState.TRUE;
                    }
                    if (Long.compareUnsigned(xs.unsignedLowerBound(), ys.unsignedUpperBound()) >= 0) {
                        return TriState.FALSE;
                    }
                    return TriState.UNKNOWN;
            }
        }
        return TriState.UNKNOWN;
    }

    @Override
    public Stamp getSucceedingStampForX(boolean negated, Stamp xStamp, Stamp yStamp) {
        return succeedingStamp(false, negated, xStamp, yStamp);
    }

    @Override
    public Stamp getSucceedingStampForY(boolean negated, Stamp xStamp, Stamp yStamp) {
        return succeedingStamp(true, negated, yStamp, xStamp);
    }

    /**
     * The stamp of one side ({@code own}, the right-hand side if {@code forY}) where the comparison
     * holds, or where it fails if {@code negated}, given the stamp of the other side; null when
     * nothing is learned.
     */
    private Stamp succeedingStamp(boolean forY, boolean negated, Stamp ownGeneric, Stamp otherGeneric) {
        if (!(ownGeneric instanceof IntegerStamp) || !(otherGeneric instanceof IntegerStamp)) {
            return null;
        }
        IntegerStamp own = (IntegerStamp) ownGeneric;
        IntegerStamp other = (IntegerStamp) otherGeneric;
        int bits = own.getBits();
        if (condition == CanonicalCondition.EQ) {
            return negated ? null : own.join(other);
        }
        // x < y where the comparison holds, x >= y where it fails: the own side is the smaller one
        // for x holding and for y failing; the bound is strict only where the comparison holds.
        boolean ownIsSmaller = forY == negated;
        long strict = negated ? 0 : 1;
        if (condition == CanonicalCondition.LT) {
            if (ownIsSmaller) {
                return other.upperBound() - strict < CodeUtil.minValue(bits) ? IntegerStamp.createEmpty(bits) : own.join(IntegerStamp.create(bits, CodeUtil.minValue(bits), other.upperBound() - strict));
            }
            return other.lowerBound() + strict > CodeUtil.maxValue(bits) ? IntegerStamp.createEmpty(bits) : own.join(IntegerStamp.create(bits, other.lowerBound() + strict, CodeUtil.maxValue(bits)));
        }
        long mask = CodeUtil.mask(bits);
        if (ownIsSmaller) {
            if (strict == 1 && other.unsignedUpperBound() == 0) {
                return IntegerStamp.createEmpty(bits);
            }
            return own.join(fromUnsignedRange(bits, 0, other.unsignedUpperBound() - strict));
        }
        if (strict == 1 && other.unsignedLowerBound() == mask) {
            return IntegerStamp.createEmpty(bits);
        }
        return own.join(fromUnsignedRange(bits, other.unsignedLowerBound() + strict, mask));
    }

    /** The signed stamp of the values in an unsigned range; unrestricted if it holds both signs. */
    private static IntegerStamp fromUnsignedRange(int bits, long lower, long upper) {
        long maxSigned = CodeUtil.maxValue(bits);
        if (Long.compareUnsigned(upper, maxSigned) <= 0) {
            return IntegerStamp.create(bits, lower, upper);
        }
        if (Long.compareUnsigned(lower, maxSigned) > 0) {
            return IntegerStamp.create(bits, CodeUtil.signExtend(lower, bits), CodeUtil.signExtend(upper, bits));
        }
        return IntegerStamp.create(bits, CodeUtil.minValue(bits), maxSigned);
    }

    /**
     * Where this comparison holds (fails, if {@code thisNegated}), what {@code other} gives when it
     * compares the same value: the stamp this comparison leaves to the shared side decides it.
     */
    @Override
    public TriState implies(boolean thisNegated, LogicNode other) {
        if (other instanceof CompareNode && other != this) {
            CompareNode compare = (CompareNode) other;
            Stamp xStamp = getX().stamp(NodeView.DEFAULT);
            Stamp yStamp = getY().stamp(NodeView.DEFAULT);
            if (compare.getX() == getX()) {
                Stamp known = getSucceedingStampForX(thisNegated, xStamp, yStamp);
                if (known != null) {
                    return compare.tryFold(known, compare.getY().stamp(NodeView.DEFAULT));
                }
            } else if (compare.getY() == getY()) {
                Stamp known = getSucceedingStampForY(thisNegated, xStamp, yStamp);
                if (known != null) {
                    return compare.tryFold(compare.getX().stamp(NodeView.DEFAULT), known);
                }
            }
        }
        return super.implies(thisNegated, other);
    }
}

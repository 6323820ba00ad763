/*
 * Vector comparison node whose result is a mask with one lane per input lane. The constructor and
 * foldStamp both derive the mask stamp from the first input, giving each lane an integer stamp of
 * the same bit width limited to 0 and -1. comparisonCost takes the element stamp from either kind
 * of vector stamp and asks the cost model. Code emission hands the stored condition and both
 * operands to the arithmetic LIR tool's compare-select. Canonicalization never changes the node.
 */
package com.oracle.graal.enterprise.vectorcompare;

import com.oracle.graal.enterprise.vectorcore.VectorCostModel;
import com.oracle.graal.enterprise.vectorlir.ArithmeticLIRTool;
import com.oracle.graal.enterprise.vectorlir.ArithmeticLowerable;
import com.oracle.graal.enterprise.vectorplugins.VectorStamp;
import com.oracle.graal.vector.nodes.type.VectorValueStamp;

import org.graalvm.compiler.core.common.calc.CanonicalCondition;
import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.core.common.type.PrimitiveStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.BinaryNode;
import org.graalvm.compiler.nodes.spi.CanonicalizerTool;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

/**
 * Compares two vectors lane by lane. Each lane of the result has every bit set where the condition
 * holds and is 0 where it does not.
 */
@NodeInfo(cycles = NodeCycles.CYCLES_1, size = NodeSize.SIZE_1)
public class VectorCompareNode extends BinaryNode implements ArithmeticLowerable {
    public static final NodeClass<VectorCompareNode> TYPE = NodeClass.create(VectorCompareNode.class);

    protected final CanonicalCondition condition;

    public VectorCompareNode(CanonicalCondition condition, ValueNode x, ValueNode y) {
        this(TYPE, condition, x, y);
    }

    protected VectorCompareNode(NodeClass<? extends VectorCompareNode> c, CanonicalCondition condition, ValueNode x, ValueNode y) {
        // Only x's stamp shapes the result; y's stamp is not consulted.
        super(c, maskStamp(x.stamp(NodeView.DEFAULT)), x, y);
        this.condition = condition;
    }

    public CanonicalCondition getCondition() {
        return condition;
    }

    /**
     * One lane of 0 or -1, as wide as the input lane, for each input lane. An input that is not
     * yet a vector keeps its own stamp.
     */
    private static Stamp maskStamp(Stamp input) {
        if (!(input instanceof VectorStamp)) {
            return input;
        }
        VectorStamp vector = (VectorStamp) input;
        Stamp[] lanes = new Stamp[vector.getLength()];
        for (int i = 0; i < lanes.length; i++) {
            // A lane with range -1 to 0 at the input width: 32-bit int lanes give 32-bit mask
            // lanes, where all bits set reads as -1.
            lanes[i] = IntegerStamp.create(PrimitiveStamp.getBits(vector.getElementStamp(i)), -1, 0);
        }
        return new VectorStamp(lanes);
    }

    /**
     * The cost of comparing {@code vectorLength} lanes of the element stamp of {@code stamp}.
     */
    public static int comparisonCost(Stamp stamp, CanonicalCondition condition, VectorCostModel model, int vectorLength) {
        Stamp element = stamp;
        // VectorValueStamp has one element stamp for all lanes, while VectorStamp has one per lane
        // and lane 0 is taken for all of them. Any other stamp is used as the element stamp
        // itself.
        if (stamp instanceof VectorValueStamp) {
            element = ((VectorValueStamp) stamp).getElementStamp();
        } else if (stamp instanceof VectorStamp) {
            element = ((VectorStamp) stamp).getElementStamp(0);
        }
        return model.getCompareCost(element, condition, vectorLength);
    }

    @Override
    public Stamp foldStamp(Stamp stampX, Stamp stampY) {
        // Like the constructor, the stamp is recomputed from x alone, so a refined input stamp
        // gives a new mask stamp of the same layout.
        return maskStamp(stampX);
    }

    @Override
    public Node canonical(CanonicalizerTool tool, ValueNode forX, ValueNode forY) {
        return this;
    }

    @Override
    public void emitArithmetic(NodeLIRBuilderTool gen, ArithmeticLIRTool lirTool) {
        // The operands go in x, y order together with the stored condition, and the LIR value the
        // tool returns becomes this node's operand.
        gen.setResult(this, lirTool.emitCompareSelect(condition, gen.operand(getX()), gen.operand(getY()), false));
    }
}

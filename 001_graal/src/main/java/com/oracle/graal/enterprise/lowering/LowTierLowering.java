/*
 * Lowers vector-related nodes in a low-tier graph by sending each node to a helper chosen by its
 * kind: intrinsic, shuffle, mask, or any other value with a vector stamp, where only constants are
 * acted on. Intrinsics and constants are handed to ValueLowering, and shuffles become
 * VectorPermuteNodes built with the lowerer's cost model. Masks become a scalar float or double
 * compare against zero. The phase needs a lowerer that is a VectorizingLoweringProvider, because
 * it casts to that type to obtain the cost model.
 */
package com.oracle.graal.enterprise.lowering;

import com.oracle.graal.enterprise.aarch64.UnsignedMaxNode;
import com.oracle.graal.enterprise.aarch64.VectorPermuteNode;
import com.oracle.graal.enterprise.vectorcore.VectorCostModel;
import com.oracle.graal.enterprise.vectorcore.VectorizingLoweringProvider;
import com.oracle.graal.enterprise.vectorplugins.IntrinsicNode;
import com.oracle.graal.enterprise.vectorplugins.MaskNode;
import com.oracle.graal.enterprise.vectorplugins.ShuffleNode;
import com.oracle.graal.enterprise.vectorplugins.ValueLowering;
import com.oracle.graal.enterprise.vectorplugins.VectorStamp;

import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.LogicNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.FloatEqualsNode;
import org.graalvm.compiler.nodes.calc.NarrowNode;
import org.graalvm.compiler.nodes.calc.NotNode;
import org.graalvm.compiler.nodes.calc.ReinterpretNode;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.tiers.LowTierContext;

public class LowTierLowering extends BasePhase<LowTierContext> {
    protected void lowerGraph(StructuredGraph graph, LowTierContext context) {
        // Lower all IntrinsicNodes
        for (Node n : graph.getNodes()) {
            if (n instanceof IntrinsicNode) {
                lowerIntrinsic((IntrinsicNode) n, context);
            } else if (n instanceof ShuffleNode) {
                lowerConvert((ShuffleNode) n, context);
            } else if (n instanceof MaskNode) {
                lowerMask((MaskNode) n);
            } else if (n instanceof ValueNode && ((ValueNode) n).stamp(NodeView.DEFAULT) instanceof VectorStamp) {
                lowerConstant((ValueNode) n, (VectorStamp) ((ValueNode) n).stamp(NodeView.DEFAULT), context);
            }
        }
    }

    /**
     * ValueLowering.lower returns the node itself when it has nothing to lower, so the graph is
     * only edited when a different value comes back.
     */
    private static void lowerIntrinsic(IntrinsicNode n, LowTierContext context) {
        ValueNode vRes = ValueLowering.lower(n, context);

        if (vRes != n) {
            // Lowering did sth
            n.replaceAtUsagesAndDelete(vRes);
        }
    }

    private static void lowerMask(MaskNode mask) {
        ValueNode input = mask.getValue();
        VectorStamp vStamp = (VectorStamp) input.stamp(NodeView.DEFAULT);
        assert VectorStamp.isWellFormed(vStamp);

        IntegerStamp eStamp = (IntegerStamp) vStamp.getElementStamp(0);
        int len = vStamp.getLength();
        int size = len * eStamp.getBits();
        // Only total vector widths of 32, 64 or 128 bits are handled, for example 4 x 8 bits, 2 x
        // 32 bits or 16 x 8 bits.
        assert size == 32 || size == 64 || size == 128;

        // Negating an all-ones input lets both mask kinds be tested the same way below, as a
        // compare against all zeros.
        if (mask.getKind() == MaskNode.MaskKind.ALL_ONES) {
            // Negate to zeros mask
            input = NotNode.create(input);
        }

        // A 128-bit vector has no scalar float type to be reinterpreted as, so it is first shrunk
        // to 32 or 64 bits.
        if (size == 128) {
            if (eStamp.getBits() == 8) {
                // Reduce to 32 bit cases
                size = 32;
                // For 16 x 8 bits, the 128 bits are reinterpreted as 4 x 32-bit lanes, and an
                // unsigned max over them yields one 32-bit value.
                ValueNode compress = ReinterpretNode.create(VectorStamp.create(StampFactory.forInteger(size), 4), input, NodeView.DEFAULT);
                input = new UnsignedMaxNode(UnsignedMaxNode.Operation.UNSIGNED_MAX, size, compress);
            } else { // reduce to 64 bit size
                // For wider elements, each lane is narrowed to half its width, for example 4 x 32
                // bits to 4 x 16 bits, which gives 64 bits.
                input = new NarrowNode(input, eStamp.getBits(), eStamp.getBits() / 2);
                size = 64;
            }
        }

        // The zero constant's type matches the remaining width: a double for 64 bits and a float
        // for 32 bits, so the reinterpret below does not change the number of bits.
        ConstantNode zeros = size == 64 ? ConstantNode.forDouble(0.0) : ConstantNode.forFloat(0.0f);
        // The mask bits are reinterpreted as a float or double and tested for equality with zero,
        // and that compare replaces the mask node.
        LogicNode cmp = FloatEqualsNode.create(ReinterpretNode.create(zeros.stamp(NodeView.DEFAULT).unrestricted(), input, NodeView.DEFAULT), zeros, NodeView.DEFAULT);

        mask.replaceAndDelete(mask.graph().addOrUniqueWithInputs(cmp));
    }

    private static void lowerConvert(ShuffleNode node, LowTierContext context) {
        VectorCostModel strategy = ((VectorizingLoweringProvider) context.getLowerer()).getCostModel();
        StructuredGraph graph = node.graph();

        Stamp s = node.stamp(NodeView.DEFAULT);
        assert s instanceof VectorStamp;

        // Unique
        node.replaceAtUsagesAndDelete(graph.unique(VectorPermuteNode.create(strategy, s, node)));
    }

    private static void lowerConstant(ValueNode n, VectorStamp vStamp, LowTierContext context) {
        // A node has a vector stamp => Lower if constant
        if (n instanceof ConstantNode) {
            ValueLowering.lower((ConstantNode) n, vStamp, context);
        }
    }

    @Override
    protected void run(StructuredGraph graph, LowTierContext context) {
        lowerGraph(graph, context);
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.calc;

import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.BinaryOpLogicNode;
import org.graalvm.compiler.nodes.LogicConstantNode;
import org.graalvm.compiler.nodes.LogicNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.spi.CanonicalizerTool;

import jdk.vm.ci.meta.TriState;

/** True if {@code (x & y) == 0}. */
@NodeInfo(cycles = NodeCycles.CYCLES_1, size = NodeSize.SIZE_1)
public final class IntegerTestNode extends BinaryOpLogicNode {
    public static final NodeClass<IntegerTestNode> TYPE = NodeClass.create(IntegerTestNode.class);

    public IntegerTestNode(ValueNode x, ValueNode y) {
        super(TYPE, x, y);
    }

    public static LogicNode create(ValueNode x, ValueNode y, NodeView view) {
        TriState fold = fold(x.stamp(view), y.stamp(view));
        return fold.isKnown() ? LogicConstantNode.forBoolean(fold.toBoolean()) : new IntegerTestNode(x, y);
    }

    private static TriState fold(Stamp xs, Stamp ys) {
        if (xs instanceof IntegerStamp && ys instanceof IntegerStamp) {
            IntegerStamp a = (IntegerStamp) xs;
            IntegerStamp b = (IntegerStamp) ys;
            if ((a.upMask() & b.upMask()) == 0) {
                return TriState.TRUE;
            }
            if ((a.downMask() & b.downMask()) != 0) {
                return TriState.FALSE;
            }
        }
        return TriState.UNKNOWN;
    }

    @Override
    public TriState tryFold(Stamp xStamp, Stamp yStamp) {
        return fold(xStamp, yStamp);
    }

    /**
     * This stub returns null, so the stamp of x is never narrowed, while Graal can narrow it from
     * the bits of y when the test is taken or not taken.
     */
    @Override
    public Stamp getSucceedingStampForX(boolean negated, Stamp xStamp, Stamp yStamp) {
        return null;
    }

    /**
     * This stub returns null for y as well, while Graal narrows y in the same way from the bits of
     * x.
     */
    @Override
    public Stamp getSucceedingStampForY(boolean negated, Stamp xStamp, Stamp yStamp) {
        return null;
    }

    @Override
    public Node canonical(CanonicalizerTool tool, ValueNode forX, ValueNode forY) {
        TriState fold = fold(forX.stamp(NodeView.DEFAULT), forY.stamp(NodeView.DEFAULT));
        return fold.isKnown() ? LogicConstantNode.forBoolean(fold.toBoolean()) : this;
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.calc;

import org.graalvm.compiler.core.common.type.ArithmeticOpTable;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.ShiftOp;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.ShiftOp.Shr;
import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.lir.gen.ArithmeticLIRGeneratorTool;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

@NodeInfo(shortName = ">>")
public final class RightShiftNode extends ShiftNode<Shr> {
    public static final NodeClass<RightShiftNode> TYPE = NodeClass.create(RightShiftNode.class);

    public RightShiftNode(ValueNode x, ValueNode y) {
        super(TYPE, ArithmeticOpTable.forStamp(x.stamp(NodeView.DEFAULT)).getShr(), x, y);
    }

    /**
     * Only constant inputs fold here; the compiler's RightShiftNode also returns x for an amount
     * masking to zero and makes a shift of a non-negative x unsigned.
     */
    public static ValueNode create(ValueNode x, ValueNode y, NodeView view) {
        ShiftOp<Shr> op = ArithmeticOpTable.forStamp(x.stamp(view)).getShr();
        ValueNode folded = canonical(op, op.foldStamp(x.stamp(view), (IntegerStamp) y.stamp(view)), x, y);
        return folded != null ? folded : new RightShiftNode(x, y);
    }

    /** Shifts by a constant amount. */
    public static ValueNode create(ValueNode x, int y, NodeView view) {
        return create(x, ConstantNode.forInt(y), view);
    }

    @Override
    protected ShiftOp<Shr> getOp(ArithmeticOpTable table) {
        return table.getShr();
    }

    @Override
    public void generate(NodeLIRBuilderTool nodeValueMap, ArithmeticLIRGeneratorTool gen) {
        nodeValueMap.setResult(this, gen.emitShr(nodeValueMap.operand(getX()), nodeValueMap.operand(getY())));
    }
}

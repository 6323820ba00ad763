/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.calc;

import org.graalvm.compiler.core.common.type.ArithmeticOpTable;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.ShiftOp;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.ShiftOp.Shl;
import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.lir.gen.ArithmeticLIRGeneratorTool;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

@NodeInfo(shortName = "<<")
public final class LeftShiftNode extends ShiftNode<Shl> {
    public static final NodeClass<LeftShiftNode> TYPE = NodeClass.create(LeftShiftNode.class);

    public LeftShiftNode(ValueNode x, ValueNode y) {
        super(TYPE, ArithmeticOpTable.forStamp(x.stamp(NodeView.DEFAULT)).getShl(), x, y);
    }

    /**
     * Only a constant x with a constant amount folds here; the compiler's LeftShiftNode also
     * returns x for an amount masking to zero and merges nested constant shifts.
     */
    public static ValueNode create(ValueNode x, ValueNode y, NodeView view) {
        ShiftOp<Shl> op = ArithmeticOpTable.forStamp(x.stamp(view)).getShl();
        ValueNode folded = canonical(op, op.foldStamp(x.stamp(view), (IntegerStamp) y.stamp(view)), x, y);
        return folded != null ? folded : new LeftShiftNode(x, y);
    }

    @Override
    protected ShiftOp<Shl> getOp(ArithmeticOpTable table) {
        return table.getShl();
    }

    @Override
    public void generate(NodeLIRBuilderTool nodeValueMap, ArithmeticLIRGeneratorTool gen) {
        nodeValueMap.setResult(this, gen.emitShl(nodeValueMap.operand(getX()), nodeValueMap.operand(getY())));
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.calc;

import org.graalvm.compiler.core.common.type.ArithmeticOpTable;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.Op.Not;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.UnaryOp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.lir.gen.ArithmeticLIRGeneratorTool;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

@NodeInfo
public final class NotNode extends UnaryArithmeticNode<Not> implements NarrowableArithmeticNode {
    public static final NodeClass<NotNode> TYPE = NodeClass.create(NotNode.class);

    public NotNode(ValueNode value) {
        this(TYPE, value);
    }

    protected NotNode(NodeClass<? extends NotNode> c, ValueNode value) {
        super(c, getArithmeticOpTable(value).getNot(), value);
    }

    public static ValueNode create(ValueNode value) {
        return create(value, NodeView.DEFAULT);
    }

    public static ValueNode create(ValueNode value, NodeView view) {
        // This stub only folds constants; Graal's create also turns a not of a not back into its
        // input.
        UnaryOp<Not> op = ArithmeticOpTable.forStamp(value.stamp(view)).getNot();
        ValueNode folded = tryConstantFold(op, value, op.foldStamp(value.stamp(view)));
        return folded != null ? folded : new NotNode(value);
    }

    @Override
    protected UnaryOp<Not> getOp(ArithmeticOpTable table) {
        return table.getNot();
    }

    @Override
    public void generate(NodeLIRBuilderTool nodeValueMap, ArithmeticLIRGeneratorTool gen) {
        nodeValueMap.setResult(this, gen.emitNot(nodeValueMap.operand(getValue())));
    }
}

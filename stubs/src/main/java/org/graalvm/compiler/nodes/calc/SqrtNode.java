/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.calc;

import org.graalvm.compiler.core.common.type.ArithmeticOpTable;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.Op.Sqrt;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.UnaryOp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.lir.gen.ArithmeticLIRGeneratorTool;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

@NodeInfo
public class SqrtNode extends UnaryArithmeticNode<Sqrt> {
    public static final NodeClass<SqrtNode> TYPE = NodeClass.create(SqrtNode.class);

    public SqrtNode(ValueNode value) {
        this(TYPE, value);
    }

    protected SqrtNode(NodeClass<? extends SqrtNode> c, ValueNode value) {
        super(c, getArithmeticOpTable(value).getSqrt(), value);
    }

    public static ValueNode create(ValueNode value, NodeView view) {
        UnaryOp<Sqrt> op = ArithmeticOpTable.forStamp(value.stamp(view)).getSqrt();
        ValueNode folded = tryConstantFold(op, value, op.foldStamp(value.stamp(view)));
        return folded != null ? folded : new SqrtNode(value);
    }

    @Override
    protected UnaryOp<Sqrt> getOp(ArithmeticOpTable table) {
        return table.getSqrt();
    }

    @Override
    public void generate(NodeLIRBuilderTool nodeValueMap, ArithmeticLIRGeneratorTool gen) {
        nodeValueMap.setResult(this, gen.emitMathSqrt(nodeValueMap.operand(getValue())));
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.calc;

import org.graalvm.compiler.core.common.type.ArithmeticOpTable;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.Op.Abs;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.UnaryOp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.lir.gen.ArithmeticLIRGeneratorTool;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

/**
 * Only a constant input folds here; the compiler's AbsNode also reduces abs(abs(x)) to abs(x).
 */
@NodeInfo
public final class AbsNode extends UnaryArithmeticNode<Abs> {
    public static final NodeClass<AbsNode> TYPE = NodeClass.create(AbsNode.class);

    public AbsNode(ValueNode value) {
        this(TYPE, value);
    }

    protected AbsNode(NodeClass<? extends AbsNode> c, ValueNode value) {
        super(c, getArithmeticOpTable(value).getAbs(), value);
    }

    @Override
    protected UnaryOp<Abs> getOp(ArithmeticOpTable table) {
        return table.getAbs();
    }

    @Override
    public void generate(NodeLIRBuilderTool nodeValueMap, ArithmeticLIRGeneratorTool gen) {
        nodeValueMap.setResult(this, gen.emitMathAbs(nodeValueMap.operand(getValue())));
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.calc;

import org.graalvm.compiler.core.common.type.ArithmeticOpTable;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.BinaryOp;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.BinaryOp.Xor;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.lir.gen.ArithmeticLIRGeneratorTool;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

@NodeInfo(shortName = "^")
public final class XorNode extends BinaryArithmeticNode<Xor> implements NarrowableArithmeticNode {
    public static final NodeClass<XorNode> TYPE = NodeClass.create(XorNode.class);

    public XorNode(ValueNode x, ValueNode y) {
        this(TYPE, x, y);
    }

    protected XorNode(NodeClass<? extends XorNode> c, ValueNode x, ValueNode y) {
        super(c, getArithmeticOpTable(x).getXor(), x, y);
    }

    /** The folded constant if both inputs are constants, else a new node. */
    public static ValueNode create(ValueNode x, ValueNode y, NodeView view) {
        // This stub folds only two constants. Graal's XorNode also reduces x ^ x to zero and x ^ 0
        // to x.
        BinaryOp<Xor> op = ArithmeticOpTable.forStamp(x.stamp(view)).getXor();
        Stamp stamp = op.foldStamp(x.stamp(view), y.stamp(view));
        ValueNode folded = tryConstantFold(op, x, y, stamp, view);
        return folded != null ? folded : new XorNode(x, y);
    }

    /** A xor with a given stamp, for snippet graphs whose inputs have no precise stamps yet. */
    public static ValueNode createForSnippet(ValueNode x, ValueNode y, Stamp stamp) {
        XorNode node = new XorNode(x, y);
        node.setStamp(stamp);
        return node;
    }

    @Override
    protected BinaryOp<Xor> getOp(ArithmeticOpTable table) {
        return table.getXor();
    }

    @Override
    public void generate(NodeLIRBuilderTool nodeValueMap, ArithmeticLIRGeneratorTool gen) {
        nodeValueMap.setResult(this, gen.emitXor(nodeValueMap.operand(getX()), nodeValueMap.operand(getY())));
    }
}

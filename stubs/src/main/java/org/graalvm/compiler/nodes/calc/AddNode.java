/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.calc;

import org.graalvm.compiler.core.common.type.ArithmeticOpTable;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.BinaryOp;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.BinaryOp.Add;
import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.lir.gen.ArithmeticLIRGeneratorTool;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

@NodeInfo(shortName = "+")
public class AddNode extends BinaryArithmeticNode<Add> implements NarrowableArithmeticNode {
    public static final NodeClass<AddNode> TYPE = NodeClass.create(AddNode.class);

    public AddNode(ValueNode x, ValueNode y) {
        this(TYPE, x, y);
    }

    protected AddNode(NodeClass<? extends AddNode> c, ValueNode x, ValueNode y) {
        super(c, getArithmeticOpTable(x).getAdd(), x, y);
    }

    /**
     * The folded constant if both inputs are constants, {@code a} for the integer {@code (a - b) + b},
     * else a new node.
     */
    public static ValueNode create(ValueNode x, ValueNode y, NodeView view) {
        // Graal's AddNode.create also drops an added neutral zero, moves a lone constant to the
        // right and reassociates; this stub only rewrites integer (a - b) + b to a and folds two
        // constants.
        if (x instanceof SubNode && ((SubNode) x).getY() == y && x.stamp(view) instanceof IntegerStamp) {
            return ((SubNode) x).getX();
        }
        BinaryOp<Add> op = ArithmeticOpTable.forStamp(x.stamp(view)).getAdd();
        Stamp stamp = op.foldStamp(x.stamp(view), y.stamp(view));
        ValueNode folded = tryConstantFold(op, x, y, stamp, view);
        return folded != null ? folded : new AddNode(x, y);
    }

    @Override
    protected BinaryOp<Add> getOp(ArithmeticOpTable table) {
        return table.getAdd();
    }

    @Override
    public void generate(NodeLIRBuilderTool nodeValueMap, ArithmeticLIRGeneratorTool gen) {
        nodeValueMap.setResult(this, gen.emitAdd(nodeValueMap.operand(getX()), nodeValueMap.operand(getY()), false));
    }
}

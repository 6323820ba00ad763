/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.calc;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.extended.GuardingNode;
import org.graalvm.compiler.nodes.spi.Canonicalizable;
import org.graalvm.compiler.nodes.spi.CanonicalizerTool;

/**
 * An integer division or remainder. It is fixed because a zero divisor traps, unless the guard
 * that checked the divisor for zero is given.
 */
@NodeInfo
public abstract class IntegerDivRemNode extends FixedWithNextNode implements Canonicalizable {
    public static final NodeClass<IntegerDivRemNode> TYPE = NodeClass.create(IntegerDivRemNode.class);

    public enum Op {
        DIV,
        REM
    }

    @Input protected ValueNode x;
    @Input protected ValueNode y;
    @OptionalInput(InputType.Guard) protected GuardingNode zeroCheck;
    private final Op op;

    protected IntegerDivRemNode(NodeClass<? extends IntegerDivRemNode> c, Op op, ValueNode x, ValueNode y, GuardingNode zeroCheck) {
        super(c, x.stamp(NodeView.DEFAULT).unrestricted());
        this.op = op;
        this.x = x;
        this.y = y;
        this.zeroCheck = zeroCheck;
    }

    public ValueNode getX() {
        return x;
    }

    public ValueNode getY() {
        return y;
    }

    public Op getOp() {
        return op;
    }

    public GuardingNode getZeroCheck() {
        return zeroCheck;
    }

    /** {@code x / 1} is {@code x} and {@code x % 1} is zero, signed or unsigned. */
    @Override
    public Node canonical(CanonicalizerTool tool) {
        if (y.isJavaConstant() && y.asJavaConstant().asLong() == 1) {
            return op == Op.DIV ? x : ConstantNode.forIntegerStamp(stamp(NodeView.DEFAULT), 0);
        }
        return this;
    }
}

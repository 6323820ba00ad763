/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.calc;

import org.graalvm.compiler.core.common.type.PrimitiveStamp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.extended.GuardingNode;

/** The signed quotient {@code x / y}, rounded towards zero. */
@NodeInfo(shortName = "/")
public class SignedDivNode extends IntegerDivRemNode {
    public static final NodeClass<SignedDivNode> TYPE = NodeClass.create(SignedDivNode.class);

    public SignedDivNode(ValueNode x, ValueNode y, GuardingNode zeroCheck) {
        super(TYPE, Op.DIV, x, y, zeroCheck);
    }

    /** The folded quotient of two constants, {@code x} for a divisor of one, else a new node. */
    public static ValueNode create(ValueNode x, ValueNode y, GuardingNode zeroCheck, NodeView view) {
        // This stub simplifies only a divisor of one and a quotient of two constants. Graal's
        // SignedDivNode also turns a divisor of minus one into a negation.
        if (y.isJavaConstant() && y.asJavaConstant().asLong() == 1) {
            return x;
        }
        if (x.isJavaConstant() && y.isJavaConstant() && y.asJavaConstant().asLong() != 0) {
            return ConstantNode.forIntegerBits(PrimitiveStamp.getBits(x.stamp(view)), x.asJavaConstant().asLong() / y.asJavaConstant().asLong());
        }
        return new SignedDivNode(x, y, zeroCheck);
    }
}

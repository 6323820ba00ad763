/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.calc;

import org.graalvm.compiler.core.common.type.PrimitiveStamp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.extended.GuardingNode;

import jdk.vm.ci.code.CodeUtil;

/** The quotient {@code x / y} of the two values taken as unsigned. */
@NodeInfo(shortName = "|/|")
public class UnsignedDivNode extends IntegerDivRemNode {
    public static final NodeClass<UnsignedDivNode> TYPE = NodeClass.create(UnsignedDivNode.class);

    public UnsignedDivNode(ValueNode x, ValueNode y, GuardingNode zeroCheck) {
        super(TYPE, Op.DIV, x, y, zeroCheck);
    }

    /** The folded quotient of two constants, {@code x} for a divisor of one, else a new node. */
    public static ValueNode create(ValueNode x, ValueNode y, GuardingNode zeroCheck, NodeView view) {
        // This stub simplifies only a divisor of one and a quotient of two constants. Graal's
        // UnsignedDivNode also turns a divisor that is a power of two into an unsigned right
        // shift.
        if (y.isJavaConstant() && y.asJavaConstant().asLong() == 1) {
            return x;
        }
        int bits = PrimitiveStamp.getBits(x.stamp(view));
        if (x.isJavaConstant() && y.isJavaConstant() && y.asJavaConstant().asLong() != 0) {
            long mask = CodeUtil.mask(bits);
            return ConstantNode.forIntegerBits(bits, Long.divideUnsigned(x.asJavaConstant().asLong() & mask, y.asJavaConstant().asLong() & mask));
        }
        return new UnsignedDivNode(x, y, zeroCheck);
    }
}

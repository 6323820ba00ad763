/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.calc;

import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.extended.GuardingNode;

/** The remainder {@code x % y} of the two values taken as unsigned. */
@NodeInfo(shortName = "|%|")
public class UnsignedRemNode extends IntegerDivRemNode {
    public static final NodeClass<UnsignedRemNode> TYPE = NodeClass.create(UnsignedRemNode.class);

    /**
     * This stub has only a constructor, with no create method and no folding of constants, unlike
     * Graal's UnsignedRemNode.
     */
    public UnsignedRemNode(ValueNode x, ValueNode y, GuardingNode zeroCheck) {
        super(TYPE, Op.REM, x, y, zeroCheck);
    }
}

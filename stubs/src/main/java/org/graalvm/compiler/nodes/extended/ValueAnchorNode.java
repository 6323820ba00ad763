/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.extended;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.FixedWithNextNode;

/** A fixed point that floating values may be anchored to; it does nothing when run. */
@NodeInfo
public final class ValueAnchorNode extends FixedWithNextNode {
    public static final NodeClass<ValueAnchorNode> TYPE = NodeClass.create(ValueAnchorNode.class);

    public ValueAnchorNode() {
        super(TYPE, StampFactory.forVoid());
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;

/** A point that records debug information for the code position; it does nothing when run. */
@NodeInfo
public final class FullInfopointNode extends FixedWithNextNode {
    public static final NodeClass<FullInfopointNode> TYPE = NodeClass.create(FullInfopointNode.class);

    /**
     * Takes no reason or frame state, unlike Graal's node.
     */
    public FullInfopointNode() {
        super(TYPE, StampFactory.forVoid());
    }
}

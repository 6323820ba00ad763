/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeInfo;

@NodeInfo(allowedUsageTypes = InputType.Association)
public final class EndNode extends AbstractEndNode {
    public static final NodeClass<EndNode> TYPE = NodeClass.create(EndNode.class);

    public EndNode() {
        super(TYPE);
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;

/** The start of a method's control flow. */
@NodeInfo
public class StartNode extends BeginStateSplitNode {
    public static final NodeClass<StartNode> TYPE = NodeClass.create(StartNode.class);

    public StartNode() {
        super(TYPE);
    }

    protected StartNode(NodeClass<? extends StartNode> c) {
        super(c);
    }
}

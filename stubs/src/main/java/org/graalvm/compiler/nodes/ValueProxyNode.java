/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;

@NodeInfo
public final class ValueProxyNode extends ProxyNode {
    public static final NodeClass<ValueProxyNode> TYPE = NodeClass.create(ValueProxyNode.class);

    @Input ValueNode value;

    public ValueProxyNode(ValueNode value, LoopExitNode loopExit) {
        super(TYPE, value.stamp(NodeView.DEFAULT), loopExit);
        this.value = value;
    }

    @Override
    public ValueNode value() {
        return value;
    }

    @Override
    public ProxyNode duplicateOn(LoopExitNode newProxyPoint, ValueNode newOriginalNode) {
        return graph().addOrUnique(new ValueProxyNode(newOriginalNode, newProxyPoint));
    }

    @Override
    public boolean inferStamp() {
        return updateStamp(value.stamp(NodeView.DEFAULT));
    }
}

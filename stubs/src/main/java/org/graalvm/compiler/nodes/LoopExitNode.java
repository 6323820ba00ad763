/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.compiler.graph.IterableNodeType;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.iterators.NodeIterable;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeInfo;

/** Where control leaves a loop; values used after the loop pass through its proxies. */
@NodeInfo(allowedUsageTypes = {InputType.Association})
public final class LoopExitNode extends BeginStateSplitNode implements IterableNodeType {
    public static final NodeClass<LoopExitNode> TYPE = NodeClass.create(LoopExitNode.class);

    @Input(InputType.Association) LoopBeginNode loopBegin;

    public LoopExitNode(LoopBeginNode loop) {
        super(TYPE);
        this.loopBegin = loop;
    }

    public LoopBeginNode loopBegin() {
        return loopBegin;
    }

    public NodeIterable<ProxyNode> proxies() {
        List<ProxyNode> proxies = new ArrayList<>();
        for (Node usage : usages()) {
            if (usage instanceof ProxyNode && ((ProxyNode) usage).proxyPoint() == this) {
                proxies.add((ProxyNode) usage);
            }
        }
        return proxies::iterator;
    }
}

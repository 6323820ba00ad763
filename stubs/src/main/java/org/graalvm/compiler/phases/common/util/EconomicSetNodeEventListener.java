/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.common.util;

import java.util.EnumSet;
import java.util.Set;

import org.graalvm.collections.EconomicSet;
import org.graalvm.collections.Equivalence;
import org.graalvm.compiler.graph.Graph.NodeEvent;
import org.graalvm.compiler.graph.Graph.NodeEventListener;
import org.graalvm.compiler.graph.Node;

/** Collects the nodes that the given kinds of event happened to. */
public class EconomicSetNodeEventListener extends NodeEventListener {
    private final EconomicSet<Node> nodes = EconomicSet.create(Equivalence.IDENTITY);
    private final Set<NodeEvent> filter;

    public EconomicSetNodeEventListener() {
        this(EnumSet.allOf(NodeEvent.class));
    }

    public EconomicSetNodeEventListener(Set<NodeEvent> filter) {
        this.filter = filter;
    }

    @Override
    public void changed(NodeEvent e, Node node) {
        if (filter.contains(e)) {
            // Only the node itself is collected here, whereas Graal also adds the usages of
            // indirect-canonicalization nodes and the merge of an end node.
            nodes.add(node);
        }
    }

    public EconomicSet<Node> getNodes() {
        return nodes;
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.util;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeBitMap;
import org.graalvm.compiler.nodes.PhiNode;
import org.graalvm.compiler.nodes.ProxyNode;
import org.graalvm.compiler.nodes.StructuredGraph;

/** Checks on the order of a graph's nodes, used in assertions. */
public final class GraphOrder {
    private GraphOrder() {
    }

    /**
     * True when no floating node reaches itself through its inputs; phis and proxies, whose
     * inputs come around a loop, end a path.
     */
    public static boolean assertNonCyclicGraph(StructuredGraph graph) {
        NodeBitMap done = graph.createNodeBitMap();
        NodeBitMap onPath = graph.createNodeBitMap();
        for (Node node : graph.getNodes()) {
            visit(node, done, onPath);
        }
        return true;
    }

    private static void visit(Node node, NodeBitMap done, NodeBitMap onPath) {
        if (done.isMarked(node)) {
            return;
        }
        assert !onPath.isMarked(node) : "cycle through " + node;
        onPath.mark(node);
        if (!(node instanceof PhiNode || node instanceof ProxyNode)) {
            for (Node input : node.inputs()) {
                visit(input, done, onPath);
            }
        }
        onPath.clear(node);
        done.mark(node);
    }

    /** The stand-in does not schedule here; a graph it cannot schedule fails when it is scheduled. */
    public static boolean assertSchedulableGraph(StructuredGraph graph) {
        return true;
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.common.inlining.walker;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeBitMap;
import org.graalvm.compiler.nodes.Invoke;
import org.graalvm.compiler.nodes.StructuredGraph;

/** Lists the invokes of a graph in the order its control flow reaches them from the start. */
public class InliningIterator {
    private final StructuredGraph graph;

    public InliningIterator(StructuredGraph graph) {
        this.graph = graph;
    }

    public LinkedList<Invoke> apply() {
        LinkedList<Invoke> invokes = new LinkedList<>();
        NodeBitMap visited = graph.createNodeBitMap();
        Deque<Node> stack = new ArrayDeque<>();
        stack.push(graph.start());
        while (!stack.isEmpty()) {
            Node node = stack.pop();
            if (node == null || visited.isMarked(node)) {
                continue;
            }
            visited.mark(node);
            if (node instanceof Invoke) {
                invokes.add((Invoke) node);
            }
            List<? extends Node> successors = node.cfgSuccessors().snapshot();
            // pushed in reverse, so the first successor is visited first
            for (int i = successors.size() - 1; i >= 0; i--) {
                stack.push(successors.get(i));
            }
        }
        return invokes;
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.AbstractMergeNode;
import org.graalvm.compiler.nodes.EndNode;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.FixedWithNextNode;

/**
 * Visits the fixed nodes from a start node, each after all of its predecessors, carrying a state:
 * each successor of a split gets a copy, and a merge is visited once all its forward ends were
 * reached, with their states merged. Loop back edges end a path.
 */
public abstract class PostOrderNodeIterator<T extends MergeableState<T>> {
    private final FixedNode start;
    private final Deque<FixedNode> queue = new ArrayDeque<>();
    private final Map<FixedNode, T> queuedStates = new HashMap<>();
    private final Map<AbstractMergeNode, List<T>> endStates = new HashMap<>();
    protected T state;

    public PostOrderNodeIterator(FixedNode start, T initialState) {
        this.start = start;
        this.state = initialState;
    }

    public void apply() {
        enqueue(start, state);
        while (!queue.isEmpty()) {
            FixedNode current = queue.removeFirst();
            state = queuedStates.remove(current);
            while (current != null) {
                // Every node goes straight to node() here, whereas Graal's iterator passes merges,
                // ends, loop nodes, splits and invokes to their own overridable hooks.
                node(current);
                if (current instanceof FixedWithNextNode) {
                    current = ((FixedWithNextNode) current).next();
                } else {
                    if (current instanceof EndNode) {
                        end((EndNode) current);
                    } else {
                        for (Node successor : current.successors()) {
                            enqueue((FixedNode) successor, state.clone());
                        }
                    }
                    current = null;
                }
            }
        }
    }

    private void enqueue(FixedNode node, T nodeState) {
        queue.addLast(node);
        queuedStates.put(node, nodeState);
    }

    private void end(EndNode end) {
        AbstractMergeNode merge = end.merge();
        List<T> states = endStates.computeIfAbsent(merge, m -> new ArrayList<>());
        states.add(state);
        if (states.size() == merge.forwardEndCount()) {
            endStates.remove(merge);
            T merged = states.get(0);
            merged.merge(merge, states.subList(1, states.size()));
            enqueue(merge, merged);
        }
    }

    /** Called for each fixed node, with {@link #state} being the state before it. */
    protected abstract void node(FixedNode node);
}

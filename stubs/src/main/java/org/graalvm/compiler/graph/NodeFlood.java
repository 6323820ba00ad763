/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.graph;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A worklist that visits each node once: {@link #add} marks a node and queues it; iterating yields the
 * queued nodes, including those added while iterating.
 */
public class NodeFlood implements Iterable<Node> {
    private final NodeBitMap visited;
    private final ArrayList<Node> queue = new ArrayList<>();

    public NodeFlood(Graph graph) {
        this.visited = new NodeBitMap(graph);
    }

    public void add(Node node) {
        if (node != null && !visited.isMarked(node)) {
            visited.mark(node);
            queue.add(node);
        }
    }

    public void addAll(Iterable<? extends Node> nodes) {
        for (Node n : nodes) {
            add(n);
        }
    }

    public boolean isMarked(Node node) {
        return visited.isMarked(node);
    }

    @Override
    public Iterator<Node> iterator() {
        // The queue is never emptied, so each iteration replays all queued nodes; Graal's
        // NodeFlood consumes its queue while iterating.
        return new Iterator<Node>() {
            int index;

            @Override
            public boolean hasNext() {
                return index < queue.size();
            }

            @Override
            public Node next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return queue.get(index++);
            }
        };
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.graph;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A list of nodes to visit. A live node is added once until it is visited, and again after that;
 * dead nodes are not added. Iterating walks the list from its start and also visits the nodes
 * added meanwhile, so a second walk visits every listed node again, dead ones included.
 */
public class NodeWorkList implements Iterable<Node> {
    private final ArrayList<Node> worklist = new ArrayList<>();
    private final NodeBitMap inQueue;

    public NodeWorkList(Graph graph) {
        this.inQueue = new NodeBitMap(graph);
    }

    public void add(Node node) {
        if (node != null && node.isAlive() && !inQueue.isMarked(node)) {
            inQueue.mark(node);
            worklist.add(node);
        }
    }

    public void addAll(Iterable<? extends Node> nodes) {
        for (Node n : nodes) {
            add(n);
        }
    }

    @Override
    public Iterator<Node> iterator() {
        return new Iterator<Node>() {
            int index;

            @Override
            public boolean hasNext() {
                return index < worklist.size();
            }

            @Override
            public Node next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                Node n = worklist.get(index++);
                inQueue.clear(n);
                return n;
            }
        };
    }
}

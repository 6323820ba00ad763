/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.graph;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** A queue of nodes; iterating takes nodes off it, and nodes added meanwhile are visited too. */
public class NodeWorkList implements Iterable<Node> {
    private final ArrayDeque<Node> worklist = new ArrayDeque<>();
    private final NodeBitMap inQueue;

    public NodeWorkList(Graph graph) {
        this.inQueue = new NodeBitMap(graph);
    }

    public void add(Node node) {
        if (node != null && !inQueue.isMarked(node)) {
            inQueue.mark(node);
            worklist.add(node);
        }
    }

    public void addAll(Iterable<? extends Node> nodes) {
        for (Node n : nodes) {
            add(n);
        }
    }

    public boolean isEmpty() {
        return worklist.isEmpty();
    }

    @Override
    public Iterator<Node> iterator() {
        return new Iterator<Node>() {
            @Override
            public boolean hasNext() {
                while (!worklist.isEmpty() && !worklist.peek().isAlive()) {
                    inQueue.clear(worklist.poll());
                }
                return !worklist.isEmpty();
            }

            @Override
            public Node next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                Node n = worklist.poll();
                inQueue.clear(n);
                return n;
            }
        };
    }
}

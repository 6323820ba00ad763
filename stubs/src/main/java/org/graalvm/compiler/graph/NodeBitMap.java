/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.graalvm.compiler.graph.iterators.NodeIterable;

/** A set of marked nodes of one graph. */
public class NodeBitMap implements NodeIterable<Node> {
    private final Set<Node> marked = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<Node> order = new ArrayList<>();

    /**
     * The graph is ignored and marks are kept by identity, so iteration follows marking order;
     * Graal's NodeBitMap is indexed by node id.
     */
    public NodeBitMap(Graph graph) {
    }

    public boolean isMarked(Node node) {
        return marked.contains(node);
    }

    public void mark(Node node) {
        if (marked.add(node)) {
            order.add(node);
        }
    }

    /** Marks the node and tells whether it was unmarked before. */
    public boolean checkAndMarkInc(Node node) {
        if (isMarked(node)) {
            return false;
        }
        mark(node);
        return true;
    }

    public void clear(Node node) {
        if (marked.remove(node)) {
            order.remove(node);
        }
    }

    public boolean contains(Node node) {
        return isMarked(node);
    }

    @Override
    public Iterator<Node> iterator() {
        return new ArrayList<>(order).iterator();
    }

    @Override
    public int count() {
        return marked.size();
    }

    @Override
    public boolean isEmpty() {
        return marked.isEmpty();
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.graph;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;
import org.graalvm.collections.MapCursor;

/** A map keyed by the nodes of one graph; nodes added to the graph after it was made are "new". */
public class NodeMap<T> implements EconomicMap<Node, T> {
    private final int capacity;
    private final EconomicMap<Node, T> map = EconomicMap.create(Equivalence.IDENTITY);

    public NodeMap(Graph graph) {
        this.capacity = graph.getNodeArrayLength();
    }

    public boolean isNew(Node node) {
        return node.getId() >= capacity;
    }

    /**
     * get and set take nodes added after the map was made unchecked, unlike Graal's array-backed
     * map, which asserts a node is not new; the Grow variants just delegate.
     */
    @Override
    public T get(Node node) {
        return map.get(node);
    }

    public void set(Node node, T value) {
        if (value == null) {
            map.removeKey(node);
        } else {
            map.put(node, value);
        }
    }

    public T getAndGrow(Node node) {
        return get(node);
    }

    public void setAndGrow(Node node, T value) {
        set(node, value);
    }

    @Override
    public T put(Node key, T value) {
        T old = get(key);
        set(key, value);
        return old;
    }

    @Override
    public boolean containsKey(Node node) {
        return map.containsKey(node);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public Iterable<T> getValues() {
        return map.getValues();
    }

    @Override
    public Iterable<Node> getKeys() {
        return map.getKeys();
    }

    @Override
    public MapCursor<Node, T> getEntries() {
        return map.getEntries();
    }

    @Override
    public T removeKey(Node key) {
        return map.removeKey(key);
    }

    @Override
    public void clear() {
        map.clear();
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.graph;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.graalvm.compiler.graph.iterators.NodeIterable;

/** A list edge of a node; changes to it keep the edge bookkeeping of its owner right. */
public abstract class NodeList<T extends Node> extends AbstractList<T> implements NodeIterable<T> {
    protected final Node self;
    private final ArrayList<T> nodes;

    protected NodeList(Node self) {
        this.self = self;
        this.nodes = new ArrayList<>();
    }

    protected NodeList(Node self, int initialSize) {
        this(self);
        for (int i = 0; i < initialSize; i++) {
            nodes.add(null);
        }
    }

    protected NodeList(Node self, T[] elements) {
        this(self);
        if (elements != null) {
            for (T e : elements) {
                nodes.add(e);
            }
        }
    }

    protected NodeList(Node self, Collection<? extends NodeInterface> elements) {
        this(self);
        for (NodeInterface e : elements) {
            @SuppressWarnings("unchecked")
            T n = e == null ? null : (T) e.asNode();
            nodes.add(n);
        }
    }

    protected abstract void update(T oldNode, T newNode);

    abstract NodeList<T> copyFor(Node owner);

    abstract NodeList<T> emptyCopyFor(Node owner);

    final List<T> elements() {
        return nodes;
    }

    @Override
    public T get(int index) {
        return nodes.get(index);
    }

    @Override
    public int size() {
        return nodes.size();
    }

    @Override
    public T set(int index, T element) {
        T old = nodes.set(index, element);
        update(old, element);
        return old;
    }

    @Override
    public boolean add(T element) {
        nodes.add(element);
        update(null, element);
        return true;
    }

    @Override
    public void add(int index, T element) {
        nodes.add(index, element);
        update(null, element);
    }

    @Override
    public T remove(int index) {
        T old = nodes.remove(index);
        update(old, null);
        return old;
    }

    @Override
    public boolean remove(Object node) {
        // The element is found with equals, whereas the host's NodeList finds it by identity.
        int index = nodes.indexOf(node);
        if (index < 0) {
            return false;
        }
        remove(index);
        return true;
    }

    @Override
    public void clear() {
        for (T n : new ArrayList<>(nodes)) {
            update(n, null);
        }
        nodes.clear();
    }

    public T first() {
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    public boolean contains(T node) {
        return nodes.contains(node);
    }

    @Override
    public boolean isEmpty() {
        return nodes.isEmpty();
    }

    @Override
    public int count() {
        return nodes.size();
    }

    @Override
    public List<T> snapshot() {
        return new ArrayList<>(nodes);
    }
}

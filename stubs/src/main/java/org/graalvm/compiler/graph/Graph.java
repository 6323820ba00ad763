/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.graph;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;
import org.graalvm.collections.UnmodifiableEconomicMap;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.graph.iterators.NodeIterable;
import org.graalvm.compiler.options.OptionValues;

/** A graph of nodes; a node's id is its index in the graph's node list. */
public class Graph {
    public enum NodeEvent {
        INPUT_CHANGED,
        ZERO_USAGES,
        NODE_ADDED,
        NODE_REMOVED
    }

    /** Hears of changes made to the graph while it is registered by {@link #trackNodeEvents}. */
    public abstract static class NodeEventListener {
        public void event(NodeEvent e, Node node) {
            switch (e) {
                case INPUT_CHANGED:
                    inputChanged(node);
                    break;
                case ZERO_USAGES:
                    usagesDroppedToZero(node);
                    break;
                case NODE_ADDED:
                    nodeAdded(node);
                    break;
                case NODE_REMOVED:
                    nodeRemoved(node);
                    break;
            }
            changed(e, node);
        }

        public void changed(NodeEvent e, Node node) {
        }

        public void inputChanged(Node node) {
        }

        public void usagesDroppedToZero(Node node) {
        }

        public void nodeAdded(Node node) {
        }

        public void nodeRemoved(Node node) {
        }
    }

    public final class NodeEventScope implements AutoCloseable {
        private final NodeEventListener previous;

        NodeEventScope(NodeEventListener listener) {
            previous = Graph.this.listener;
            Graph.this.listener = previous == null ? listener : new ChainedListener(previous, listener);
        }

        @Override
        public void close() {
            Graph.this.listener = previous;
        }
    }

    private static final class ChainedListener extends NodeEventListener {
        private final NodeEventListener first;
        private final NodeEventListener second;

        ChainedListener(NodeEventListener first, NodeEventListener second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public void event(NodeEvent e, Node node) {
            first.event(e, node);
            second.event(e, node);
        }
    }

    /** Maps the inputs of duplicated nodes that lie outside the duplicated set. */
    public interface DuplicationReplacement {
        Node replacement(Node original);
    }

    /** A point in the graph's history: the nodes added after it are new. */
    public static final class Mark {
        private final Graph graph;
        private final int value;

        Mark(Graph graph, int value) {
            this.graph = graph;
            this.value = value;
        }

        public boolean isCurrent() {
            return value == graph.nodes.size();
        }
    }

    public final String name;
    private final OptionValues options;
    private final DebugContext debug;
    final ArrayList<Node> nodes = new ArrayList<>();
    private int liveNodes;
    NodeEventListener listener;

    public Graph(OptionValues options, DebugContext debug) {
        this(null, options, debug);
    }

    public Graph(String name, OptionValues options, DebugContext debug) {
        this.name = name;
        this.options = options;
        this.debug = debug;
    }

    public OptionValues getOptions() {
        return options;
    }

    public DebugContext getDebug() {
        return debug;
    }

    public <T extends Node> T add(T node) {
        assert !node.isAlive() : "node already in a graph: " + node;
        node.graph = this;
        node.id = nodes.size();
        nodes.add(node);
        liveNodes++;
        for (Node input : node.inputs()) {
            assert input.isAlive() : "input " + input + " of " + node + " is not in the graph";
            input.addUsage(node);
        }
        for (Node successor : node.successors()) {
            successor.predecessor = node;
        }
        afterRegister(node);
        fire(NodeEvent.NODE_ADDED, node);
        return node;
    }

    /** Called when a node has joined this graph. */
    protected void afterRegister(Node node) {
    }

    public <T extends Node> T addWithoutUnique(T node) {
        return add(node);
    }

    /** Returns an equal node already in the graph where the node is value-numberable, else adds it. */
    public <T extends Node> T unique(T node) {
        if (node.getNodeClass().valueNumberable()) {
            T duplicate = findDuplicate(node);
            if (duplicate != null) {
                return duplicate;
            }
        }
        return add(node);
    }

    public <T extends Node> T addOrUnique(T node) {
        return unique(node);
    }

    @SuppressWarnings("unchecked")
    public <T extends Node> T findDuplicate(T node) {
        Node firstInput = node.inputs().first();
        // With no live first input, every live node is scanned one by one; Graal looks up nodes
        // without inputs in a cache of leaf nodes instead.
        Iterable<Node> candidates = firstInput != null && firstInput.isAlive() ? firstInput.usages() : getNodes();
        for (Node other : candidates) {
            if (other != node && other.isAlive() && other.getNodeClass() == node.getNodeClass() && other.dataFlowEquals(node)) {
                return (T) other;
            }
        }
        return null;
    }

    /** Adds the node and those of its inputs that are not in the graph yet, value-numbering each. */
    public <T extends Node> T addOrUniqueWithInputs(T node) {
        if (node.isAlive()) {
            return node;
        }
        for (Position pos : node.inputPositions()) {
            Node input = pos.get(node);
            if (input != null && !input.isAlive()) {
                Node added = addOrUniqueWithInputs(input);
                if (added != input) {
                    pos.set(node, added);
                }
            }
        }
        return addOrUnique(node);
    }

    public <T extends Node> T addWithoutUniqueWithInputs(T node) {
        if (node.isAlive()) {
            return node;
        }
        for (Node input : node.inputs()) {
            if (!input.isAlive()) {
                addWithoutUniqueWithInputs(input);
            }
        }
        return add(node);
    }

    public <T extends Node> T maybeAddOrUnique(T node) {
        return node.isAlive() ? node : addOrUnique(node);
    }

    void unregister(Node node) {
        // The freed slot stays null and is never reused or compacted, so ids stay fixed and
        // getNodeArrayLength only grows; Graal's graph may compress its node array and renumber
        // the ids.
        nodes.set(node.id, null);
        liveNodes--;
        fire(NodeEvent.NODE_REMOVED, node);
    }

    void usagesDroppedToZero(Node node) {
        fire(NodeEvent.ZERO_USAGES, node);
    }

    void inputChanged(Node node) {
        fire(NodeEvent.INPUT_CHANGED, node);
    }

    private void fire(NodeEvent e, Node node) {
        if (listener != null) {
            listener.event(e, node);
        }
    }

    public NodeEventScope trackNodeEvents(NodeEventListener l) {
        return new NodeEventScope(l);
    }

    /** The live nodes from the given index on; nodes added while iterating are visited too. */
    private NodeIterable<Node> nodesFrom(int start) {
        return () -> new Iterator<Node>() {
            int index = start;

            private void skip() {
                while (index < nodes.size() && nodes.get(index) == null) {
                    index++;
                }
            }

            @Override
            public boolean hasNext() {
                skip();
                return index < nodes.size();
            }

            @Override
            public Node next() {
                skip();
                if (index >= nodes.size()) {
                    throw new NoSuchElementException();
                }
                return nodes.get(index++);
            }
        };
    }

    public NodeIterable<Node> getNodes() {
        return nodesFrom(0);
    }

    @SuppressWarnings("unchecked")
    public <T extends Node> NodeIterable<T> getNodes(NodeClass<T> type) {
        return (NodeIterable<T>) getNodes().filter(n -> type.getJavaClass().isInstance(n));
    }

    public int getNodeCount() {
        return liveNodes;
    }

    /** One more than the highest id given out so far. */
    public int getNodeArrayLength() {
        return nodes.size();
    }

    public Mark getMark() {
        return new Mark(this, nodes.size());
    }

    /** The nodes added since the mark; a null mark gives all nodes. */
    public NodeIterable<Node> getNewNodes(Mark mark) {
        return nodesFrom(mark == null ? 0 : mark.value);
    }

    public <T> NodeMap<T> createNodeMap() {
        return new NodeMap<>(this);
    }

    public NodeBitMap createNodeBitMap() {
        return new NodeBitMap(this);
    }

    public NodeFlood createNodeFlood() {
        return new NodeFlood(this);
    }

    public NodeWorkList createNodeWorkList() {
        return new NodeWorkList(this);
    }

    /**
     * Copies nodes of another graph (or this one) into this graph. Inputs inside the copied set go to
     * the copies; the others go where the replacement says. Returns the map from originals to copies.
     */
    public UnmodifiableEconomicMap<Node, Node> addDuplicates(Iterable<? extends Node> newNodes, Graph oldGraph, int estimatedNodeCount, DuplicationReplacement replacements) {
        // oldGraph and estimatedNodeCount are unused here; Graal uses them to choose the map that
        // holds the copies.
        EconomicMap<Node, Node> map = EconomicMap.create(Equivalence.IDENTITY);
        List<Node> originals = new ArrayList<>();
        for (Node n : newNodes) {
            originals.add(n);
            Node copy = n.clone(this);
            map.put(n, copy);
        }
        for (Node original : originals) {
            Node copy = map.get(original);
            Iterator<Position> from = original.inputPositions().iterator();
            Iterator<Position> to = copy.inputPositions().iterator();
            while (from.hasNext()) {
                Position source = from.next();
                Position target = to.next();
                Node input = source.get(original);
                if (input == null) {
                    continue;
                }
                Node mapped = map.get(input);
                if (mapped == null) {
                    mapped = replacements == null ? input : replacements.replacement(input);
                }
                target.set(copy, mapped);
            }
        }
        for (Node original : originals) {
            Node copy = map.get(original);
            Iterator<Position> from = original.successorPositions().iterator();
            Iterator<Position> to = copy.successorPositions().iterator();
            while (from.hasNext()) {
                Position source = from.next();
                Position target = to.next();
                Node successor = source.get(original);
                Node mapped = successor == null ? null : map.get(successor);
                if (mapped != null) {
                    target.set(copy, mapped);
                }
            }
        }
        // register all copies first, so that inputs and successors may form cycles among them
        for (Node original : originals) {
            Node copy = map.get(original);
            copy.graph = this;
            copy.id = nodes.size();
            nodes.add(copy);
            liveNodes++;
        }
        for (Node original : originals) {
            Node copy = map.get(original);
            for (Node input : copy.inputs()) {
                input.addUsage(copy);
            }
            for (Node successor : copy.successors()) {
                successor.predecessor = copy;
            }
            afterRegister(copy);
            fire(NodeEvent.NODE_ADDED, copy);
        }
        return map;
    }

    @Override
    public String toString() {
        return name != null ? "Graph " + name : super.toString();
    }
}

/*
 * Memoizes callee graphs per key and lets each user get a private, changeable copy on demand while
 * other users keep reading the shared original. get consults the map, calls the source only for a
 * key never seen before, and wraps the result in a fresh Entry on every call. Entry.build then
 * duplicates whichever graph the entry currently shows and switches the entry to that copy until
 * reset. The map is the only state shared between entries; own copies belong to a single entry.
 */
package com.oracle.graal.phases.preciseinline.priorityinline;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;
import org.graalvm.collections.UnmodifiableEconomicMap;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.FrameState;
import org.graalvm.compiler.nodes.StructuredGraph;

/**
 * Callee graphs by key, fetched once from their source and shared. Each entry hands out the shared
 * graph until it is built: building gives the entry a copy of its own, which may then be changed.
 */
public final class GraphCache<K, V extends StructuredGraph> {

    private final Function<K, V> source;
    /**
     * Null values are stored too, so the source is asked only once about a key that has no graph.
     */
    private final EconomicMap<K, V> graphs = EconomicMap.create();

    /**
     * @param source gives the graph of a key, or null when there is none
     */
    public GraphCache(Function<K, V> source) {
        this.source = source;
    }

    /** A new entry for the key's graph, or null when the source has no graph for it. */
    public Entry<K, V> get(K key) {
        V graph = graphs.get(key);
        // containsKey tells a cached null apart from a key that was never asked for.
        if (graph == null && !graphs.containsKey(key)) {
            graph = source.apply(key);
            graphs.put(key, graph);
        }
        // Each call makes a new entry, so an own copy built through one entry never shows through
        // another.
        return graph == null ? null : new Entry<>(key, graph);
    }

    /**
     * One user's view of a cached graph.
     */
    public static final class Entry<K, V extends StructuredGraph> {
        private final K key;
        private final V shared;
        private V own;

        public Entry(K key, V shared) {
            this.key = key;
            this.shared = shared;
        }

        public K getKey() {
            return key;
        }

        /** The entry's own copy once built, else the shared graph. */
        public V getGraph() {
            return own != null ? own : shared;
        }

        /**
         * Copies the current graph into a new own copy and returns it. The map from the nodes of the
         * former graph to their copies goes to the consumer.
         *
         * @param debug the debug context of the copy, or null for the one of the current graph
         */
        @SuppressWarnings("unchecked")
        public V build(DebugContext debug, Consumer<UnmodifiableEconomicMap<Node, Node>> duplicates) {
            V current = getGraph();
            // The builder gives the copy its own start node, so the old start is left out of the
            // copied nodes, and any reference to it maps to the new start.
            StructuredGraph copy = new StructuredGraph.Builder(current.getOptions(), debug != null ? debug : current.getDebug(), current.allowAssumptions()).method(current.method()).build();
            List<Node> nodes = new ArrayList<>();
            for (Node node : current.getNodes()) {
                if (node != current.start()) {
                    nodes.add(node);
                }
            }
            UnmodifiableEconomicMap<Node, Node> copies = copy.addDuplicates(nodes, current, nodes.size(), original -> original == current.start() ? copy.start() : original);
            // The start is not among the copied nodes, so its links to the first fixed node and to
            // its frame state are set here from their copies.
            copy.start().setNext((FixedNode) copies.get(current.start().next()));
            if (current.start().stateAfter() != null) {
                copy.start().setStateAfter((FrameState) copies.get(current.start().stateAfter()));
            }
            // The map handed out also maps the old start to the new one, so every node of the
            // former graph has an image; keys compare by identity.
            EconomicMap<Node, Node> map = EconomicMap.create(Equivalence.IDENTITY, copies);
            map.put(current.start(), copy.start());
            // own is set before the consumer runs, so getGraph inside the consumer already returns
            // the copy; building a second time copies the own copy, not the shared graph.
            own = (V) copy;
            duplicates.accept(map);
            return own;
        }

        /** Drops the own copy, so that the entry hands out the shared graph again. */
        public void reset() {
            own = null;
        }
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.java;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.graalvm.collections.UnmodifiableEconomicMap;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.FrameState;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.tiers.HighTierContext;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Builds the graph of the graph's method. The stand-in parses no bytecode: it copies in the graph
 * registered for that method, and leaves the graph empty when none is registered.
 */
public class GraphBuilderPhase extends BasePhase<HighTierContext> {
    private final Map<ResolvedJavaMethod, StructuredGraph> graphs = new HashMap<>();

    /** Registers the graph that stands for its method's bytecode. */
    public GraphBuilderPhase registerGraph(StructuredGraph graph) {
        graphs.put(graph.method(), graph);
        return this;
    }

    @Override
    protected void run(StructuredGraph graph, HighTierContext context) {
        StructuredGraph source = graphs.get(graph.method());
        if (source == null || source == graph) {
            return;
        }
        List<Node> nodes = new ArrayList<>();
        for (Node node : source.getNodes()) {
            if (node != source.start()) {
                nodes.add(node);
            }
        }
        UnmodifiableEconomicMap<Node, Node> copies = graph.addDuplicates(nodes, source, nodes.size(), original -> original == source.start() ? graph.start() : original);
        graph.start().setNext((FixedNode) copies.get(source.start().next()));
        if (source.start().stateAfter() != null) {
            graph.start().setStateAfter((FrameState) copies.get(source.start().stateAfter()));
        }
    }
}

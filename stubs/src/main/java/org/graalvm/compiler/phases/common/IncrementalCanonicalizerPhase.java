/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.common;

import org.graalvm.compiler.graph.Graph;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.PhaseSuite;

/** Runs its phases, then canonicalizes the nodes they added or changed. */
public class IncrementalCanonicalizerPhase<C extends CoreProviders> extends PhaseSuite<C> {
    private final CanonicalizerPhase canonicalizer;

    public IncrementalCanonicalizerPhase(CanonicalizerPhase canonicalizer) {
        this.canonicalizer = canonicalizer;
    }

    public IncrementalCanonicalizerPhase(CanonicalizerPhase canonicalizer, BasePhase<? super C> phase) {
        this.canonicalizer = canonicalizer;
        appendPhase(phase);
    }

    @Override
    protected void run(StructuredGraph graph, C context) {
        Graph.Mark newNodes = graph.getMark();
        org.graalvm.compiler.phases.common.util.EconomicSetNodeEventListener listener = new org.graalvm.compiler.phases.common.util.EconomicSetNodeEventListener();
        try (Graph.NodeEventScope nes = graph.trackNodeEvents(listener)) {
            super.run(graph, context);
        }
        canonicalizer.applyIncremental(graph, context, listener.getNodes());
        canonicalizer.applyIncremental(graph, context, newNodes);
    }
}

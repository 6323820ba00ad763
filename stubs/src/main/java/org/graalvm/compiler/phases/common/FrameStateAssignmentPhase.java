/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.common;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.phases.BasePhase;

/** Host phase; the stand-in only marks the graph's guards stage as past it. */
public class FrameStateAssignmentPhase extends BasePhase<CoreProviders> {
    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        // Only the stage is set here; Graal's phase also moves frame states onto the nodes that
        // can deoptimize.
        graph.setGuardsStage(StructuredGraph.GuardsStage.AFTER_FSA);
    }
}

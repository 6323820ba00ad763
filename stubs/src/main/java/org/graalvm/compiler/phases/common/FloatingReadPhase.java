/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.common;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.StructuredGraph.StageFlag;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.phases.BasePhase;

/** Host phase; the stand-in leaves the reads fixed and only marks the graph as past floating reads. */
public class FloatingReadPhase extends BasePhase<CoreProviders> {
    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        // Only the stage is marked here; Graal's phase also turns fixed reads into floating ones.
        graph.setAfterStage(StageFlag.FLOATING_READS);
    }
}

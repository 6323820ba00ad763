/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.common;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.StructuredGraph.StageFlag;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.tiers.LowTierContext;

/** Host phase fixing floating reads with the schedule its schedule phase makes; the stand-in leaves the graph as it is. */
public class FixReadsPhase extends BasePhase<LowTierContext> {
    private final BasePhase<? super LowTierContext> schedulePhase;

    public FixReadsPhase(boolean replaceInputsWithConstants, BasePhase<? super LowTierContext> schedulePhase, CanonicalizerPhase canonicalizer) {
        this.schedulePhase = schedulePhase;
    }

    public BasePhase<? super LowTierContext> getSchedulePhase() {
        return schedulePhase;
    }

    /**
     * Empty here; Graal's phase schedules the graph and turns floating reads back into fixed ones.
     */
    @Override
    protected void run(StructuredGraph graph, LowTierContext context) {
    }

    /** Its canonicalization is the last of the low tier, so the graph has then passed the final one. */
    @Override
    protected void updateGraphState(StructuredGraph graph) {
        graph.setAfterStage(StageFlag.FIXED_READS);
        graph.setAfterStage(StageFlag.FINAL_CANONICALIZATION);
    }
}

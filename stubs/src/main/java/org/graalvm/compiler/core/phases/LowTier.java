/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.phases;

import org.graalvm.compiler.nodes.spi.LoweringTool;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.PhaseSuite;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;
import org.graalvm.compiler.phases.common.FixReadsPhase;
import org.graalvm.compiler.phases.common.LoweringPhase;
import org.graalvm.compiler.phases.common.PropagateDeoptimizeProbabilityPhase;
import org.graalvm.compiler.phases.schedule.SchedulePhase;
import org.graalvm.compiler.phases.tiers.LowTierContext;

/**
 * The host's low tier: low-tier lowering, fixing the floating reads with a schedule, propagating
 * deoptimization probabilities and the final schedule, in this order.
 */
public class LowTier extends PhaseSuite<LowTierContext> {

    public LowTier(OptionValues options) {
        CanonicalizerPhase canonicalizer = createCanonicalizerPhase(options);
        appendPhase(new LoweringPhase(canonicalizer, LoweringTool.StandardLoweringStage.LOW_TIER));
        appendPhase(new FixReadsPhase(true, new SchedulePhase(SchedulePhase.SchedulingStrategy.LATEST_OUT_OF_LOOPS), canonicalizer.copyWithoutGVN()));
        appendPhase(new PropagateDeoptimizeProbabilityPhase());
        appendPhase(new SchedulePhase(SchedulePhase.SchedulingStrategy.FINAL_SCHEDULE));
    }

    public CanonicalizerPhase createCanonicalizerPhase(OptionValues options) {
        return CanonicalizerPhase.create();
    }
}

/*
 * Builds the low-tier phase plan by taking the plan that LowTier sets up and splicing extra phases
 * into it, each under an option. Every insertion first looks up an anchor phase with findPhase,
 * whose iterator sits just after that phase. An add then places the new phase directly behind the
 * anchor, and a run of adds on one iterator keeps its written order. Partial redundancy
 * elimination may replace FixReadsPhase or SchedulePhase, and later steps look up phases that
 * earlier steps added, so the order of the blocks matters.
 */
package com.oracle.graal.enterprise.loops;

import java.util.ListIterator;

import org.graalvm.compiler.core.common.GraalOptions;
import org.graalvm.compiler.core.phases.LowTier;
import org.graalvm.compiler.options.OptionKey;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;
import org.graalvm.compiler.phases.common.FixReadsPhase;
import org.graalvm.compiler.phases.common.IncrementalCanonicalizerPhase;
import org.graalvm.compiler.phases.common.LoweringPhase;
import org.graalvm.compiler.phases.common.PropagateDeoptimizeProbabilityPhase;
import org.graalvm.compiler.phases.schedule.SchedulePhase;
import org.graalvm.compiler.phases.tiers.LowTierContext;
import org.graalvm.compiler.virtual.phases.ea.ReadEliminationPhase;

import com.oracle.graal.enterprise.blinding.BlindConstantsPhase;
import com.oracle.graal.enterprise.o.DuplicationPhase;
import com.oracle.graal.enterprise.o.DuplicationPolicy;
import com.oracle.graal.enterprise.options.ChainedPhiBreakingPhase;
import com.oracle.graal.enterprise.options.EqualityPropagationPhase;
import com.oracle.graal.enterprise.options.InvertedPhiMinifyingPhase;
import com.oracle.graal.enterprise.options.LoopInversionPhase.LoopInversionOptions;
import com.oracle.graal.enterprise.options.PartialUnrollPhase.PartialUnrollOptions;
import com.oracle.graal.enterprise.options.PostReadCanonicalizationPhase;
import com.oracle.graal.enterprise.options.TimeStampProfilingPhase;
import com.oracle.graal.enterprise.redundancy.EnterprisePhase;
import com.oracle.graal.enterprise.redundancy.EnterprisePhase.PartialRedundancyOptions;
import com.oracle.graal.enterprise.phases.NarrowingPhase;
import com.oracle.graal.enterprise.phases.VectorizationAnalysisPhase;
import com.oracle.graal.enterprise.phases.VectorizationLoweringPhase;
import com.oracle.graal.enterprise.phases.VectorizationPreparePhase;
import com.oracle.graal.vector.replacements.VectorizationConfig.VectorizationOptions;

public class EnterpriseLowTier extends LowTier {

    /**
     * Option keys read by the constructor. LowTierOptionDescriptors lists the same six by name and
     * has to change with them.
     */
    public static class LowTierOptions {

        // @formatter:off
        public static final OptionKey<Boolean> OptimizeLoopAccesses = new OptionKey<>(true);
        public static final OptionKey<Boolean> OptLateDuplication = new OptionKey<>(false);
        public static final OptionKey<Boolean> BreakChainedPhis = new OptionKey<>(true);
        public static final OptionKey<Boolean> MinifyInvertedPhis = new OptionKey<>(true);
        public static final OptionKey<Boolean> TimeStampProfiling = new OptionKey<>(false);
        public static final OptionKey<Boolean> OptPropagateEquality = new OptionKey<>(true);
        // @formatter:on

    }

    public EnterpriseLowTier(OptionValues options) {
        super(options);

        ListIterator<BasePhase<? super LowTierContext>> before;

        // after LoweringPhase add vectorization phases
        before = findPhase(LoweringPhase.class);
        // Built once through the overriding createCanonicalizerPhase, so it carries the custom
        // simplification, and shared by every wrapped phase below.
        CanonicalizerPhase canonicalizer = createCanonicalizerPhase(options);
        if (VectorizationOptions.Vectorization.getValue(options)) {
            // The four phases go right after LoweringPhase in the order written, each one added
            // behind the one before.
            before.add(new IncrementalCanonicalizerPhase<>(canonicalizer, new VectorizationPreparePhase()));
            before.add(new IncrementalCanonicalizerPhase<>(canonicalizer, new VectorizationAnalysisPhase()));
            before.add(new NarrowingPhase(canonicalizer));
            before.add(new IncrementalCanonicalizerPhase<>(canonicalizer, new VectorizationLoweringPhase()));
        }

        if (PartialRedundancyOptions.PartialRedundancyElimination.getValue(options)) {
            // Without StressTestEarlyReads, EnterprisePhase runs inside a new FixReadsPhase whose
            // canonicalizer has no GVN. With it, EnterprisePhase takes the place of SchedulePhase,
            // which the BlindConstants step below allows for.
            if (!GraalOptions.StressTestEarlyReads.getValue(options)) {
                replacePhase(FixReadsPhase.class, new FixReadsPhase(true, new EnterprisePhase(), canonicalizer.copyWithoutGVN()));
            } else {
                replacePhase(SchedulePhase.class, new EnterprisePhase());
            }
        }

        // Looked up again after any replacement above, so the inserts below follow whichever
        // FixReadsPhase is now in the plan. They land in this order: equality propagation, late
        // duplication, post-read canonicalization, read elimination.
        before = findPhase(FixReadsPhase.class);

        if (LowTierOptions.OptPropagateEquality.getValue(options)) {
            before.add(new EqualityPropagationPhase(canonicalizer));
        }

        if (LowTierOptions.OptLateDuplication.getValue(options)) {
            // The lambda returns false for every loop it is given.
            before.add(new DuplicationPhase(DuplicationPolicy.create(1), false, true, DuplicationPhase.DEFAULT_SETTINGS, canonicalizer, (loop, graph, providers) -> false, options));
        }

        before.add(new IncrementalCanonicalizerPhase<>(canonicalizer, new PostReadCanonicalizationPhase()));

        if (PartialUnrollOptions.EnterprisePartialUnroll.getValue(options)) {
            before.add(new ReadEliminationPhase(canonicalizer));
        }

        if (LowTierOptions.BreakChainedPhis.getValue(options)) {
            before = findPhase(PropagateDeoptimizeProbabilityPhase.class);
            before.add(new ChainedPhiBreakingPhase());
        }

        if (LoopInversionOptions.LoopInversion.getValue(options)) {
            if (LowTierOptions.MinifyInvertedPhis.getValue(options)) {
                // A fresh lookup puts this phase right after PropagateDeoptimizeProbabilityPhase,
                // ahead of any ChainedPhiBreakingPhase added just above. With both on,
                // InvertedPhiMinifyingPhase runs first and ChainedPhiBreakingPhase second.
                before = findPhase(PropagateDeoptimizeProbabilityPhase.class);
                before.add(new InvertedPhiMinifyingPhase());
            }
        }

        if (LowTierOptions.TimeStampProfiling.getValue(options)) {
            // Anchored on ChainedPhiBreakingPhase, which is only added when BreakChainedPhis is
            // on, so this step has to stay after that one. Without it, the phase goes directly
            // after PropagateDeoptimizeProbabilityPhase.
            before = findPhase(ChainedPhiBreakingPhase.class);
            // findPhase gives null when the anchor is not in the plan, which is the case whenever
            // BreakChainedPhis is off.
            if (before == null) {
                before = findPhase(PropagateDeoptimizeProbabilityPhase.class);
            }
            before.add(new TimeStampProfilingPhase());
        }

        if (BlindConstantsPhase.BlindConstantsOptions.BlindConstants.getValue(options)) {
            before = findPhase(SchedulePhase.class);
            if (before == null) {
                // Under StressTestEarlyReads the EnterprisePhase took the place of SchedulePhase.
                before = findPhase(EnterprisePhase.class);
            }
            // step back so the phase is inserted ahead of SchedulePhase
            if (before.hasPrevious()) {
                before.previous();
            }
            before.add(new BlindConstantsPhase());
        }
    }

    /**
     * Every canonicalizer this tier builds through here is the base one copied with the
     * simplification from SimplificationFactory. The constructor takes its shared instance from
     * this method.
     */
    @Override
    public CanonicalizerPhase createCanonicalizerPhase(OptionValues options) {
        return super.createCanonicalizerPhase(options).copyWithCustomSimplification(SimplificationFactory.create());
    }

}

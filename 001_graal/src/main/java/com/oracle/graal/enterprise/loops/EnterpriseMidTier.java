/*
 * Builds the mid-tier phase plan from the one MidTier sets up, splicing in loop, aliasing, guard,
 * vectorization and cleanup phases, each under its options. A single canonicalizer and a single
 * loop policy, picked once by selectLoopPolicy, are shared by the phases that take them.
 * Insertions go through findPhase, whose iterator sits just after the anchor phase. An add puts a
 * phase there, and calling previous first moves the insertion point ahead of the anchor. Several
 * anchors are phases added by earlier blocks, and a fresh lookup of the same anchor inserts ahead
 * of earlier inserts, so reordering blocks changes the final plan.
 */
package com.oracle.graal.enterprise.loops;

import java.util.ListIterator;

import org.graalvm.compiler.core.common.GraalOptions;
import org.graalvm.compiler.core.phases.MidTier;
import org.graalvm.compiler.loop.phases.LoopPeelingPhase;
import org.graalvm.compiler.loop.phases.LoopSafepointEliminationPhase;
import org.graalvm.compiler.loop.phases.LoopUnswitchingPhase;
import org.graalvm.compiler.loop.phases.SpeculativeGuardMovementPhase;
import org.graalvm.compiler.nodes.loop.LoopPolicies;
import org.graalvm.compiler.options.OptionKey;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;
import org.graalvm.compiler.phases.common.FloatingReadPhase;
import org.graalvm.compiler.phases.common.FrameStateAssignmentPhase;
import org.graalvm.compiler.phases.common.GuardLoweringPhase;
import org.graalvm.compiler.phases.common.IncrementalCanonicalizerPhase;
import org.graalvm.compiler.phases.common.IterativeConditionalEliminationPhase;
import org.graalvm.compiler.phases.common.LoweringPhase;
import org.graalvm.compiler.phases.common.OptimizeDivPhase;
import org.graalvm.compiler.phases.tiers.MidTierContext;

import com.oracle.graal.enterprise.aliasing.AliasingStateAssignmentPhase;
import com.oracle.graal.enterprise.aliasing.OptimisticAliasingPhase;
import com.oracle.graal.enterprise.deduplication.DeDuplicationPhase;
import com.oracle.graal.enterprise.guards.GuardRangeGroupingPhase;
import com.oracle.graal.enterprise.loops.EnterpriseLowTier.LowTierOptions;
import com.oracle.graal.enterprise.readproxy.ReadProxyPhase;
import com.oracle.graal.enterprise.options.EnterpriseOptimizeDivPhase;
import com.oracle.graal.enterprise.options.InfeasiblePathPhase;
import com.oracle.graal.enterprise.options.LockEliminationPhase;
import com.oracle.graal.enterprise.options.LoopAccessOptimizationPhase;
import com.oracle.graal.enterprise.options.LoopInversionPhase;
import com.oracle.graal.enterprise.options.LoopInversionPhase.LoopInversionOptions;
import com.oracle.graal.enterprise.options.LoopPhiStampPhase;
import com.oracle.graal.enterprise.options.PartialUnrollPhase;
import com.oracle.graal.enterprise.options.PartialUnrollPhase.PartialUnrollOptions;
import com.oracle.graal.enterprise.options.StripMiningPhase;
import com.oracle.graal.enterprise.options.WriteBarrierVerifyPhase;
import com.oracle.graal.enterprise.policies.EnterpriseLoopPolicies;
import com.oracle.graal.enterprise.policies.LoopPeelingSettings;
import com.oracle.graal.enterprise.policies.SimulationPeelingPolicy;
import com.oracle.graal.enterprise.n.PhiPullThroughPhase;
import com.oracle.graal.enterprise.cse.SimdVectorizationPhase;
import com.oracle.graal.enterprise.phases.AllocationVectorizationPhase;
import com.oracle.graal.enterprise.phases.IfToSelectPhase;
import com.oracle.graal.enterprise.phases.LoopVectorizationPhase;
import com.oracle.graal.enterprise.phases.LoopVectorizationPhase.LoopVectorizationOptions;
import com.oracle.graal.enterprise.phases.LoopVectorizingPhase;
import com.oracle.graal.enterprise.phases.NarrowingPhase;
import com.oracle.graal.enterprise.phases.VectorCleanupPhase;
import com.oracle.graal.enterprise.phases.VectorGuardPhase;
import com.oracle.graal.enterprise.phases.VectorMaterializationPhase;
import com.oracle.graal.vector.replacements.VectorizationConfig.VectorizationOptions;

public class EnterpriseMidTier extends MidTier {

    /**
     * Option keys read by the constructor. MidTierOptionDescriptors lists the same ten by name and
     * has to change with them.
     */
    public static class MidTierOptions {

        // @formatter:off
        public static final OptionKey<Boolean> OptGuardRangeGrouping = new OptionKey<>(true);
        public static final OptionKey<Boolean> OptExactArithmetic = new OptionKey<>(true);
        public static final OptionKey<Boolean> OptDeDuplication = new OptionKey<>(true);
        public static final OptionKey<Boolean> OptLockElimination = new OptionKey<>(true);
        public static final OptionKey<Boolean> OptimisticAliasingAnalysis = new OptionKey<>(true);
        public static final OptionKey<Boolean> OptWriteBarrierElimination = new OptionKey<>(true);
        public static final OptionKey<Boolean> OptWriteMotion = new OptionKey<>(false);
        public static final OptionKey<Boolean> VerifyWriteBarrierElimination = new OptionKey<>(false);
        public static final OptionKey<Boolean> StripMineNonCountedLoops = new OptionKey<>(true);
        public static final OptionKey<Boolean> InfeasiblePathCorrelation = new OptionKey<>(true);
        // @formatter:on

    }

    public EnterpriseMidTier(OptionValues options) {
        super(options);

        CanonicalizerPhase canonicalizer = createCanonicalizerPhase(options);

        ListIterator<BasePhase<? super MidTierContext>> phase;
        // This iterator is used by the loop-vectorizing step below unless the inversion block
        // replaces it.
        phase = findPhase(LoopSafepointEliminationPhase.class);

        // Created once here so that inversion, partial unrolling, peeling and unswitching all
        // share the same policy object.
        final EnterpriseLoopPolicies loopPolicy = selectLoopPolicy(options);

        if (LoopInversionOptions.LoopInversion.getValue(options)) {
            if (LoopInversionOptions.MidTierInversion.getValue(options)) {
                phase = findPhase(LoopSafepointEliminationPhase.class);
                if (phase != null) {
                    // Stepping back puts LoopInversionPhase ahead of
                    // LoopSafepointEliminationPhase, and the iterator stays between the two.
                    phase.previous();
                    phase.add(new LoopInversionPhase(loopPolicy, canonicalizer));
                }
            }
        }

        if (VectorizationOptions.Vectorization.getValue(options)) {
            if (LoopVectorizationOptions.VectorizeLoops.getValue(options)) {
                // Lands after LoopInversionPhase and before LoopSafepointEliminationPhase when the
                // inversion block ran. Otherwise it lands directly after
                // LoopSafepointEliminationPhase.
                phase.add(new LoopVectorizingPhase());
            }
        }

        if (MidTierOptions.OptimisticAliasingAnalysis.getValue(options)) {
            final ListIterator<BasePhase<? super MidTierContext>> before = findPhase(LoweringPhase.class);
            // The aliasing analysis runs after LoweringPhase, and its state assignment runs after
            // FrameStateAssignmentPhase.
            before.add(new IncrementalCanonicalizerPhase<>(canonicalizer, new OptimisticAliasingPhase()));
            findPhase(FrameStateAssignmentPhase.class).add(new AliasingStateAssignmentPhase());
        }

        if (EnterpriseHighTier.Options.OptLoopPhiStamps.getValue(options)) {
            // This lookup is null-checked, so LoopPhiStampPhase may be added only after
            // LoweringPhase. When both anchors exist it is added twice.
            final ListIterator<BasePhase<? super MidTierContext>> loopLayout = findPhase(FloatingReadPhase.class, true);
            if (loopLayout != null) {
                loopLayout.add(new LoopPhiStampPhase());
            }
            findPhase(LoweringPhase.class).add(new LoopPhiStampPhase());
        }

        phase = findPhase(LoopSafepointEliminationPhase.class);
        if (LowTierOptions.OptimizeLoopAccesses.getValue(options)) {
            // Inserted directly ahead of LoopSafepointEliminationPhase, and so after any
            // LoopInversionPhase or LoopVectorizingPhase already placed there.
            phase.previous();
            phase.add(new LoopAccessOptimizationPhase());
        }

        phase = findPhase(GuardLoweringPhase.class);
        if (PartialUnrollOptions.EnterprisePartialUnroll.getValue(options)) {
            if (GraalOptions.PartialUnroll.getValue(options)) {
                // All three options must be on. Conditional elimination and then partial unrolling
                // go after GuardLoweringPhase, in that order.
                if (PartialUnrollOptions.MidTierPartialUnrolling.getValue(options)) {
                    phase.add(new IterativeConditionalEliminationPhase(canonicalizer, false));
                    phase.add(new IncrementalCanonicalizerPhase<>(canonicalizer, new PartialUnrollPhase(loopPolicy, canonicalizer)));
                }
            }
        }

        if (MidTierOptions.StripMineNonCountedLoops.getValue(options)) {
            // Strip mining goes ahead of LoopInversionPhase when mid-tier inversion is on,
            // otherwise ahead of LoopSafepointEliminationPhase. If the chosen anchor is not in the
            // plan, nothing is added.
            if (LoopInversionOptions.LoopInversion.getValue(options) && LoopInversionOptions.MidTierInversion.getValue(options)) {
                phase = findPhase(LoopInversionPhase.class);
            } else {
                phase = findPhase(LoopSafepointEliminationPhase.class);
            }

            if (phase != null) {
                phase.previous();
                if (phase != null) {
                    phase.add(new StripMiningPhase(canonicalizer));
                }
            }
        }

        // A fresh lookup places InfeasiblePathPhase, then peeling, then unswitching directly after
        // GuardLoweringPhase, ahead of the pair added above. With all on the order is
        // GuardLoweringPhase, InfeasiblePathPhase, LoopPeelingPhase, LoopUnswitchingPhase,
        // IterativeConditionalEliminationPhase, PartialUnrollPhase.
        phase = findPhase(GuardLoweringPhase.class);
        if (MidTierOptions.InfeasiblePathCorrelation.getValue(options)) {
            phase.add(new InfeasiblePathPhase(canonicalizer));
        }

        if (GraalOptions.LoopPeeling.getValue(options)) {
            phase.add(new IncrementalCanonicalizerPhase<>(canonicalizer, new LoopPeelingPhase(loopPolicy)));
        }

        if (GraalOptions.LoopUnswitch.getValue(options)) {
            phase.add(new IncrementalCanonicalizerPhase<>(canonicalizer, new LoopUnswitchingPhase(loopPolicy)));
        }

        phase = findPhase(LoopSafepointEliminationPhase.class);
        // GuardRangeGroupingPhase goes directly after LoopSafepointEliminationPhase, ahead of
        // anything inserted there earlier.
        if (MidTierOptions.OptGuardRangeGrouping.getValue(options)) {
            phase.add(new GuardRangeGroupingPhase());
        }

        // When SpeculativeGuardMovementPhase is found, ExactArithmeticPhase follows it. Otherwise
        // it follows LoopSafepointEliminationPhase, or GuardRangeGroupingPhase if that was added.
        final ListIterator<BasePhase<? super MidTierContext>> expectedPhase = findPhase(SpeculativeGuardMovementPhase.class, true);
        if (expectedPhase != null) {
            phase = expectedPhase;
        }

        if (MidTierOptions.OptExactArithmetic.getValue(options)) {
            phase.add(new ExactArithmeticPhase(canonicalizer));
        }

        phase = findPhase(FrameStateAssignmentPhase.class);
        if (VectorizationOptions.Vectorization.getValue(options)) {
            if (SimdVectorizationPhase.VectorizationOptions.VectorizeSIMD.getValue(options)) {
                phase.add(new IncrementalCanonicalizerPhase<>(canonicalizer, new SimdVectorizationPhase()));
            }

            if (LoopVectorizationOptions.VectorizeLoops.getValue(options)) {
                // Trace with SIMD on: the iterator sits after SimdVectorizationPhase. previous
                // steps back over it, add puts VectorGuardPhase before it, and next moves past it
                // again. With SIMD off, previous steps over FrameStateAssignmentPhase itself, so
                // VectorGuardPhase lands ahead of that phase.
                phase.previous();
                phase.add(new VectorGuardPhase());
                phase.next();
            }

            // One incremental canonicalization wraps the appended phases, which run in the order
            // appended: allocation vectorization, then optional if-to-select, then optional loop
            // vectorization.
            final IncrementalCanonicalizerPhase vectorization = new IncrementalCanonicalizerPhase<>(canonicalizer);
            vectorization.appendPhase(new AllocationVectorizationPhase());
            if (EnterpriseHighTier.Options.OptConditionalMoves.getValue(options)) {
                vectorization.appendPhase(new IfToSelectPhase());
            }
            if (LoopVectorizationOptions.VectorizeLoops.getValue(options)) {
                vectorization.appendPhase(new LoopVectorizationPhase(LoopVectorizationOptions.VectorizeDeopts.getValue(options), canonicalizer));
            }
            // This group is followed by cleanup, then materialization, then narrowing, all after
            // the last phase placed at this point.
            phase.add(vectorization);

            phase.add(new IncrementalCanonicalizerPhase<>(canonicalizer, new VectorCleanupPhase()));
            phase.add(new IncrementalCanonicalizerPhase<>(canonicalizer, new VectorMaterializationPhase()));
            phase.add(new NarrowingPhase(canonicalizer));
        }

        if (MidTierOptions.OptWriteMotion.getValue(options)) {
            final ListIterator<BasePhase<? super MidTierContext>> early = findPhase(FrameStateAssignmentPhase.class, true);
            early.add(new ReadProxyPhase(canonicalizer));
        }

        if (MidTierOptions.OptLockElimination.getValue(options)) {
            // Each of these three steps looks up FrameStateAssignmentPhase afresh, so each lands
            // directly after it and ahead of phases inserted there earlier. With all on, the order
            // is PhiPullThroughPhase, DeDuplicationPhase, LockEliminationPhase.
            findPhase(FrameStateAssignmentPhase.class).add(new LockEliminationPhase());
        }

        if (MidTierOptions.OptDeDuplication.getValue(options)) {
            findPhase(FrameStateAssignmentPhase.class).add(new DeDuplicationPhase(canonicalizer));
        }

        if (EnterpriseHighTier.Options.OptPullThroughPhi.getValue(options)) {
            findPhase(FrameStateAssignmentPhase.class).add(new PhiPullThroughPhase(canonicalizer));
        }

        if (EnterpriseHighTier.Options.OptConditionalMoves.getValue(options)) {
            // Appended at the end of the tier. With vectorization on, it may also run inside the
            // vectorization group above.
            appendPhase(new IfToSelectPhase());
        }

        // EnterpriseOptimizeDivPhase takes the place of OptimizeDivPhase under every option
        // setting.
        replacePhase(OptimizeDivPhase.class, new EnterpriseOptimizeDivPhase());

        if (MidTierOptions.VerifyWriteBarrierElimination.getValue(options)) {
            // Checks, after all mid-tier phases, that each store left without its own barrier is
            // covered by an earlier one.
            appendPhase(new WriteBarrierVerifyPhase());
        }
    }

    /**
     * Returns a new SimulationPeelingPolicy with default settings when SimulationBasedLoopPeeling
     * is on, otherwise a new MidTierPeelPolicy. Each call builds a fresh object.
     */
    public EnterpriseLoopPolicies selectLoopPolicy(OptionValues options) {
        if (SimulationLoopPolicy.Options.SimulationBasedLoopPeeling.getValue(options)) {
            return new SimulationPeelingPolicy(LoopPeelingSettings.DEFAULT_SETTINGS);
        } else {
            return new MidTierPeelPolicy();
        }
    }

    /**
     * Same wrapping as the low tier: the base canonicalizer is copied with the simplification from
     * SimplificationFactory.
     */
    @Override
    public CanonicalizerPhase createCanonicalizerPhase(OptionValues options) {
        return super.createCanonicalizerPhase(options).copyWithCustomSimplification(SimplificationFactory.create());
    }

    /**
     * Gives a fresh policy from selectLoopPolicy, not the instance the constructor shared among
     * its phases.
     */
    public LoopPolicies createLoopPolicies(OptionValues options) {
        return selectLoopPolicy(options);
    }

}

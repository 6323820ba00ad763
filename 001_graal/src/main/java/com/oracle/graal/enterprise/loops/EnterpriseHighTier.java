/*
 * Builds the high-tier phase list by starting from the default HighTier suite and editing it in
 * place through list iterators returned by findPhase. Each edit anchors on a phase already in the
 * suite: an add right after findPhase inserts just after the anchor, a preceding previous() makes
 * it insert just before the anchor, and successive adds keep their written order. One
 * canonicalizer from createCanonicalizerPhase and one loop policy from selectLoopPolicy are shared
 * by the inserted phases that take them. Order matters, because later steps look up phases that
 * earlier steps inserted, such as the ReadEliminationPhase instances that are replaced near the
 * end.
 */
package com.oracle.graal.enterprise.loops;

import java.util.ListIterator;

import org.graalvm.compiler.core.common.GraalOptions;
import org.graalvm.compiler.core.phases.HighTier;
import org.graalvm.compiler.loop.phases.LoopFullUnrollPhase;
import org.graalvm.compiler.loop.phases.LoopPeelingPhase;
import org.graalvm.compiler.loop.phases.LoopUnswitchingPhase;
import org.graalvm.compiler.nodes.loop.LoopPolicies;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.nodes.spi.LoweringTool;
import org.graalvm.compiler.options.OptionKey;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.PhaseSuite;
import org.graalvm.compiler.phases.common.BoxNodeIdentityPhase;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;
import org.graalvm.compiler.phases.common.IncrementalCanonicalizerPhase;
import org.graalvm.compiler.phases.common.IterativeConditionalEliminationPhase;
import org.graalvm.compiler.phases.common.LoweringPhase;
import org.graalvm.compiler.phases.common.NodeCounterPhase;
import org.graalvm.compiler.phases.common.inlining.InliningPhase;
import org.graalvm.compiler.phases.tiers.HighTierContext;
import org.graalvm.compiler.virtual.phases.ea.PartialEscapePhase;
import org.graalvm.compiler.virtual.phases.ea.ReadEliminationPhase;

import com.oracle.graal.enterprise.phases.IfToSelectPhase;
import com.oracle.graal.enterprise.readelimination.EarlyReadEliminationPhase;
import com.oracle.graal.enterprise.policies.DuplicationSimplifier;
import com.oracle.graal.enterprise.policies.EnterpriseLoopPolicies;
import com.oracle.graal.enterprise.policies.LoopPeelingSettings;
import com.oracle.graal.enterprise.policies.SimulationPeelingPolicy;
import com.oracle.graal.enterprise.n.PhiPullThroughPhase;
import com.oracle.graal.enterprise.o.DuplicationPhase;
import com.oracle.graal.enterprise.o.DuplicationPolicy;
import com.oracle.graal.enterprise.options.LoopGuardPhase;
import com.oracle.graal.enterprise.options.LoopInversionPhase;
import com.oracle.graal.enterprise.options.LoopPhiStampPhase;
import com.oracle.graal.enterprise.options.PartialUnrollPhase;
import com.oracle.graal.enterprise.storecheck.StoreCheckPhase;
import com.oracle.graal.enterprise.stringopt.StringBuilderOptimizationPhase;
import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInliningPhase;

public class EnterpriseHighTier extends HighTier {

    /**
     * Option keys read in the constructor, each defaulting to true; EnterpriseOptionDescriptors
     * supplies their descriptors and help texts by field name.
     */
    public static class Options {
        public static final OptionKey<Boolean> EnterpriseEarlyReadElimination = new OptionKey<>(true);
        public static final OptionKey<Boolean> EnterpriseCloneReadElimination = new OptionKey<>(true);
        public static final OptionKey<Boolean> OptConditionalMoves = new OptionKey<>(true);
        public static final OptionKey<Boolean> OptPullThroughPhi = new OptionKey<>(true);
        public static final OptionKey<Boolean> OptDuplication = new OptionKey<>(true);
        public static final OptionKey<Boolean> OptLoopPhiStamps = new OptionKey<>(true);
        public static final OptionKey<Boolean> SpeculativeStoreCheck = new OptionKey<>(true);
        public static final OptionKey<Boolean> FullUnrollAsPEACleanup = new OptionKey<>(true);
        public static final OptionKey<Boolean> LoopBoundOptimizationPhase = new OptionKey<>(true);
    }

    public EnterpriseHighTier(OptionValues options) {
        super(options);

        /* Create the enterprise version of the CanonicalizerPhase */
        CanonicalizerPhase canonicalizerPhase = createCanonicalizerPhase(options);

        /*
         * Replace default regular InliningPhase (if exists) with the enterprise version if correct
         * options are set
         */
        ListIterator<BasePhase<? super HighTierContext>> it = findPhase(InliningPhase.class);
        // Priority inlining replaces the default inliner only when it is enabled, code is not
        // compiled as immutable, and the suite actually contains an InliningPhase.
        if (PriorityInliningPhase.PriorityInliningOptions.UsePriorityInlining.getValue(options) && !GraalOptions.ImmutableCode.getValue(options)) {
            if (it != null) {
                // move the BoxNodeIdentityPhase to the place of the inlining phase
                removePhase(BoxNodeIdentityPhase.class);

                // The inlining phase is looked up again because removePhase changed the suite
                // after the first lookup; remove drops the inliner, and the two adds put box
                // identity and then priority inlining into its slot.
                it = findPhase(InliningPhase.class);
                it.remove();
                it.add(new BoxNodeIdentityPhase());
                it.add(new PriorityInliningPhase(canonicalizerPhase, options));
            }
        }

        /* Fold the StringBuilder chains that the inlining phase leaves as macro nodes */
        it = findPhase(PriorityInliningPhase.class);
        // The priority inliner is preferred if it was just installed, otherwise the default one,
        // so the StringBuilder phase lands right after whichever inliner is present; with neither,
        // it is not added.
        if (it == null) {
            it = findPhase(InliningPhase.class);
        }
        if (it != null) {
            it.add(new StringBuilderOptimizationPhase());
        }

        /* Optimize simple if branches with conditional moves */
        if (Options.OptConditionalMoves.getValue(options)) {
            // This phase goes at the current end of the suite rather than next to an anchor phase.
            appendPhase(new IfToSelectPhase());
        }

        // Records whether a read elimination was already placed before peeling, so the block
        // before partial escape analysis does not add another.
        boolean earlyReadEliminationAdded = false;
        if (GraalOptions.OptReadElimination.getValue(options)) {
            ListIterator<BasePhase<? super HighTierContext>> loopPeelItr = findPhase(LoopPeelingPhase.class);
            if (loopPeelItr != null) {
                // Stepping back over the peeling phase makes the add insert before it, so read
                // elimination runs ahead of peeling.
                loopPeelItr.previous();
                loopPeelItr.add(new ReadEliminationPhase(canonicalizerPhase));
                earlyReadEliminationAdded = true;
            }
        }

        /* Add some more optimizations if desired */

        if (Options.LoopBoundOptimizationPhase.getValue(options)) {
            it = findPhase(LoopFullUnrollPhase.class);
            // LoopGuardPhase goes right before full unrolling, if there is any.
            if (it != null) {
                it.previous();
                it.add(new LoopGuardPhase(canonicalizerPhase));
            }
        }

        // The policy is chosen once and shared by loop inversion, high-tier partial unrolling and
        // the full-unroll cleanup inside partial escape analysis.
        EnterpriseLoopPolicies loopPolicies = selectLoopPolicy(options);
        if (LoopInversionPhase.LoopInversionOptions.LoopInversion.getValue(options) && LoopInversionPhase.LoopInversionOptions.HighTierInversion.getValue(options)) {
            // Inversion is inserted right after unswitching, and only when both the general and
            // the high-tier inversion options are on.
            it = findPhase(LoopUnswitchingPhase.class, true);
            if (it != null) {
                it.add(new LoopInversionPhase(loopPolicies, canonicalizerPhase));
            }
        }

        if (Options.OptPullThroughPhi.getValue(options) || Options.OptDuplication.getValue(options)) {
            it = findPhase(PartialEscapePhase.class);
            if (it != null) {
                // we insert the duplication simplification phase before partial escape
                it.previous();
            } else {
                // no PEA in the compilation pipeline -> insert after full unrolling
                it = findPhase(LoopFullUnrollPhase.class);
            }

            // Everything below is added at the same cursor, so it runs in the written order: read
            // elimination, partial unroll, conditional and early read elimination, phi
            // pull-through, duplication, then conditional elimination.
            if (it != null) {
                // A plain ReadEliminationPhase is added here only if none was placed before
                // peeling; with EnterpriseEarlyReadElimination on, it is swapped for the early
                // variant further down.
                if (!earlyReadEliminationAdded && GraalOptions.OptReadElimination.getValue(options) && !earlyReadEliminationAdded) {
                    it.add(new ReadEliminationPhase(canonicalizerPhase));
                    earlyReadEliminationAdded = true;
                }

                // High-tier partial unrolling needs all three partial-unroll options; it is
                // wrapped in an incremental canonicalizer and, when enabled, followed by an early
                // read elimination.
                if (PartialUnrollPhase.PartialUnrollOptions.EnterprisePartialUnroll.getValue(options) && GraalOptions.PartialUnroll.getValue(options)
                                && PartialUnrollPhase.PartialUnrollOptions.HighTierPartialUnrolling.getValue(options)) {
                    it.add(new IncrementalCanonicalizerPhase(canonicalizerPhase, new PartialUnrollPhase(loopPolicies, canonicalizerPhase)));
                    if (Options.EnterpriseEarlyReadElimination.getValue(options)) {
                        it.add(new EarlyReadEliminationPhase(canonicalizerPhase, true, Options.EnterpriseCloneReadElimination.getValue(options)));
                    }
                }

                if (Options.EnterpriseEarlyReadElimination.getValue(options)) {
                    it.add(new IterativeConditionalEliminationPhase(canonicalizerPhase, false));
                    it.add(new EarlyReadEliminationPhase(canonicalizerPhase, true, Options.EnterpriseCloneReadElimination.getValue(options)));
                }

                if (Options.OptPullThroughPhi.getValue(options)) {
                    it.add(new PhiPullThroughPhase(canonicalizerPhase));
                }

                if (Options.OptDuplication.getValue(options)) {
                    // This uses the same duplication setup as the partial escape cleanup suite
                    // below.
                    it.add(new DuplicationPhase(DuplicationPolicy.create(3), true, true, DuplicationPhase.DEFAULT_SETTINGS, canonicalizerPhase,
                                    (e, s, p) -> DuplicationSimplifier.simplify(e, s, p), options));
                }

                if (GraalOptions.ConditionalElimination.getValue(options)) {
                    it.add(new IterativeConditionalEliminationPhase(canonicalizerPhase, false));
                }
            }
        }

        /* Replace partial escape analysis phase. */
        it = findPhase(PartialEscapePhase.class);
        // set replaces the default PartialEscapePhase in its own slot with a final one whose
        // cleanup suite holds the phases enabled below, in the order they are appended.
        if (it != null) {
            PhaseSuite<CoreProviders> cleanUpPhases = new PhaseSuite<>();
            if (Options.OptPullThroughPhi.getValue(options)) {
                cleanUpPhases.appendPhase(new PhiPullThroughPhase(canonicalizerPhase));
            }

            if (Options.OptDuplication.getValue(options)) {
                cleanUpPhases.appendPhase(new DuplicationPhase(DuplicationPolicy.create(3), true, true, DuplicationPhase.DEFAULT_SETTINGS, canonicalizerPhase,
                                (e, s, p) -> DuplicationSimplifier.simplify(e, s, p), options));
            }

            /* Optionally do full loop unrolling as a cleanup action */
            if (Options.FullUnrollAsPEACleanup.getValue(options)) {
                cleanUpPhases.appendPhase(new LoopFullUnrollPhase(canonicalizerPhase, loopPolicies));
            }

            it.set(new PartialEscapePhase(true, canonicalizerPhase, cleanUpPhases, options).setFinalPEA());
        }

        /* Add additional information to induction variables */
        it = findPhase(LoopFullUnrollPhase.class);
        // The stamp phase is anchored after full unrolling if that phase is present; otherwise the
        // previous() below places it before unswitching, or before lowering when unswitching is
        // also absent.
        if (it == null) {
            it = findPhase(LoopUnswitchingPhase.class);
            if (it == null) {
                it = findPhase(LoweringPhase.class);
            }
            it.previous();
        }
        if (Options.OptLoopPhiStamps.getValue(options)) {
            it.add(new LoopPhiStampPhase());
        }

        /* Speculate that arrays have exact types to optimize store checks */
        if (Options.SpeculativeStoreCheck.getValue(options)) {
            // Store check speculation is inserted directly before lowering.
            it = findPhase(LoweringPhase.class);
            it.previous();
            it.add(new StoreCheckPhase());
        }

        if (Options.EnterpriseEarlyReadElimination.getValue(options)) {
            // replace every ReadEliminationPhase with the early read elimination
            ListIterator<BasePhase<? super HighTierContext>> readElimItr = findPhase(ReadEliminationPhase.class, true);
            // Walks every ReadEliminationPhase, including those inserted above, and swaps each in
            // place for the early variant; findNextPhase moves the iterator to the next match and
            // returns false when none is left.
            while (readElimItr != null) {
                readElimItr.set(new EarlyReadEliminationPhase(canonicalizerPhase, true, Options.EnterpriseCloneReadElimination.getValue(options)));
                if (!findNextPhase(readElimItr, ReadEliminationPhase.class)) {
                    break;
                }
            }

            // One more early read elimination goes right before loop peeling.
            ListIterator<BasePhase<? super HighTierContext>> loopPeelItr = findPhase(LoopPeelingPhase.class, true);
            if (loopPeelItr != null) {
                loopPeelItr.previous();
                loopPeelItr.add(new EarlyReadEliminationPhase(canonicalizerPhase, true, Options.EnterpriseCloneReadElimination.getValue(options)));
            }
        }

        /* Add additional information to induction variables */
        it = findPhase(LoopPeelingPhase.class, true);
        // With no previous() call, both adds land right after peeling: stamps first, then the loop
        // guard.
        if (it != null) {
            if (Options.OptLoopPhiStamps.getValue(options)) {
                it.add(new LoopPhiStampPhase());
            }
            if (Options.LoopBoundOptimizationPhase.getValue(options)) {
                // run the loop guard phase also after peeling
                it.add(new LoopGuardPhase(canonicalizerPhase));
            }
        }

        // The lowering phase is swapped in place: remove drops the found phase, and add puts a
        // HIGH_TIER lowering with the shared canonicalizer at the same position.
        it = findPhase(LoweringPhase.class);
        // replace the default lowering phase with a high tier lowering phase
        it.remove();
        it.add(new LoweringPhase(canonicalizerPhase, LoweringTool.StandardLoweringStage.HIGH_TIER));

        if (NodeCounterPhase.Options.NodeCounters.getValue(options)) {
            // move the last node counter phase before the lowering phase
            ListIterator<BasePhase<? super HighTierContext>> end = findLastPhase();
            // Scans backward from the end of the suite and removes only the last NodeCounterPhase
            // it meets.
            boolean found = false;
            while (end.hasPrevious()) {
                BasePhase<? super HighTierContext> previous = end.previous();
                if (NodeCounterPhase.class.isInstance(previous)) {
                    end.remove();
                    found = true;
                    break;
                }
            }
            // With no counter phase present the constructor ends here; nothing follows this block,
            // so no other step is skipped.
            if (!found) {
                return;
            }

            it = findPhase(LoweringPhase.class);
            it.previous();
            // A new EARLY-stage counter phase, not the removed instance, goes right before
            // lowering.
            it.add(new NodeCounterPhase(NodeCounterPhase.Stage.EARLY));

        }
    }

    /**
     * Returns a SimulationPeelingPolicy with default peeling settings when
     * SimulationBasedLoopPeeling is set, and a SimulationLoopPolicy otherwise; each call builds a
     * new policy.
     */
    public EnterpriseLoopPolicies selectLoopPolicy(OptionValues options) {
        if (SimulationLoopPolicy.Options.SimulationBasedLoopPeeling.getValue(options)) {
            return new SimulationPeelingPolicy(LoopPeelingSettings.DEFAULT_SETTINGS);
        } else {
            return new SimulationLoopPolicy();
        }
    }

    @Override
    public CanonicalizerPhase createCanonicalizerPhase(OptionValues options) {
        // Copies the base canonicalizer with the custom simplification from SimplificationFactory,
        // so the shared canonicalizer built in the constructor uses it too.
        return super.createCanonicalizerPhase(options).copyWithCustomSimplification(SimplificationFactory.create());
    }

    /**
     * Delegates to selectLoopPolicy, so it reads the same option and returns a fresh policy on
     * each call.
     */
    public LoopPolicies createLoopPolicies(OptionValues options) {
        return selectLoopPolicy(options);
    }
}

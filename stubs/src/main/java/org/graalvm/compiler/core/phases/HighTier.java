/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.phases;

import java.util.List;

import org.graalvm.compiler.core.common.GraalOptions;
import org.graalvm.compiler.loop.phases.LoopFullUnrollPhase;
import org.graalvm.compiler.loop.phases.LoopPeelingPhase;
import org.graalvm.compiler.loop.phases.LoopUnswitchingPhase;
import org.graalvm.compiler.nodes.ControlSplitNode;
import org.graalvm.compiler.nodes.cfg.ControlFlowGraph;
import org.graalvm.compiler.nodes.loop.LoopEx;
import org.graalvm.compiler.nodes.loop.LoopPolicies;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.nodes.spi.LoweringTool;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.PhaseSuite;
import org.graalvm.compiler.phases.common.BoxNodeIdentityPhase;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;
import org.graalvm.compiler.phases.common.IterativeConditionalEliminationPhase;
import org.graalvm.compiler.phases.common.LoweringPhase;
import org.graalvm.compiler.phases.common.NodeCounterPhase;
import org.graalvm.compiler.phases.common.inlining.InliningPhase;
import org.graalvm.compiler.phases.common.inlining.policy.GreedyInliningPolicy;
import org.graalvm.compiler.phases.tiers.HighTierContext;
import org.graalvm.compiler.virtual.phases.ea.PartialEscapePhase;

/**
 * The host's high tier: canonicalization, inlining, box identity, conditional elimination, the
 * loop phases (peeling, unswitching, full unrolling), escape analysis and high-tier lowering, in
 * this order; node counting at the end when asked for.
 */
public class HighTier extends PhaseSuite<HighTierContext> {

    public HighTier(OptionValues options) {
        CanonicalizerPhase canonicalizer = createCanonicalizerPhase(options);
        LoopPolicies loopPolicies = createLoopPolicies(options);
        appendPhase(canonicalizer);
        // Appended unconditionally here; Graal's high tier runs inlining only when its Inline
        // option is on.
        appendPhase(new InliningPhase(new GreedyInliningPolicy(null), canonicalizer));
        appendPhase(new BoxNodeIdentityPhase());
        if (GraalOptions.ConditionalElimination.getValue(options)) {
            appendPhase(new IterativeConditionalEliminationPhase(canonicalizer, false));
        }
        if (GraalOptions.LoopPeeling.getValue(options)) {
            appendPhase(new LoopPeelingPhase(loopPolicies));
        }
        if (GraalOptions.LoopUnswitch.getValue(options)) {
            appendPhase(new LoopUnswitchingPhase(loopPolicies));
        }
        if (GraalOptions.FullUnroll.getValue(options)) {
            appendPhase(new LoopFullUnrollPhase(canonicalizer, loopPolicies));
        }
        if (GraalOptions.PartialEscapeAnalysis.getValue(options)) {
            appendPhase(new PartialEscapePhase(true, canonicalizer, null, options));
        }
        appendPhase(new LoweringPhase(canonicalizer, LoweringTool.StandardLoweringStage.HIGH_TIER));
        if (NodeCounterPhase.Options.NodeCounters.getValue(options)) {
            appendPhase(new NodeCounterPhase(NodeCounterPhase.Stage.EARLY));
        }
    }

    public CanonicalizerPhase createCanonicalizerPhase(OptionValues options) {
        return CanonicalizerPhase.create();
    }

    /** The host's own policy peels, unrolls and unswitches nothing. */
    public LoopPolicies createLoopPolicies(OptionValues options) {
        // Graal's high tier returns DefaultLoopPolicies, which decide by loop size and frequency;
        // this stub's policy declines peeling, partial unrolling and unswitching for every loop.
        return new LoopPolicies() {
            @Override
            public boolean shouldPeel(LoopEx loop, ControlFlowGraph cfg, CoreProviders providers) {
                return false;
            }

            @Override
            public boolean shouldPartiallyUnroll(LoopEx loop, CoreProviders providers) {
                return false;
            }

            @Override
            public boolean shouldTryUnswitch(LoopEx loop) {
                return false;
            }

            @Override
            public UnswitchingDecision shouldUnswitch(LoopEx loop, List<ControlSplitNode> controlSplits) {
                return UnswitchingDecision.NO;
            }
        };
    }
}

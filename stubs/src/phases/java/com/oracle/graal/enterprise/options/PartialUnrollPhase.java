/* Stand-in of a whole optimization that the tiers only construct: the constructor they call and its option keys; run leaves the graph as it is. */
package com.oracle.graal.enterprise.options;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.options.OptionKey;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;

import com.oracle.graal.enterprise.policies.EnterpriseLoopPolicies;

public class PartialUnrollPhase extends BasePhase<CoreProviders> {
    public static class PartialUnrollOptions {
        // @formatter:off
        public static final OptionKey<Boolean> InsertPreMainPostOnly = new OptionKey<>(false);
        public static final OptionKey<Boolean> ForceUnroll = new OptionKey<>(false);
        public static final OptionKey<Boolean> EnterprisePartialUnroll = new OptionKey<>(true);
        public static final OptionKey<Boolean> RespectVectorization = new OptionKey<>(true);
        public static final OptionKey<Boolean> UnrollInvertedLoops = new OptionKey<>(true);
        public static final OptionKey<Boolean> UnrollMultiEndLoops = new OptionKey<>(true);
        public static final OptionKey<Boolean> UnrollMultiExitLoops = new OptionKey<>(true);
        public static final OptionKey<Boolean> UnrollEmptyLoops = new OptionKey<>(false);
        public static final OptionKey<Boolean> HighTierPartialUnrolling = new OptionKey<>(true);
        public static final OptionKey<Boolean> MidTierPartialUnrolling = new OptionKey<>(true);
        public static final OptionKey<Integer> PartialUnrollMaxIterationsHighTier = new OptionKey<>(4);
        public static final OptionKey<Integer> PartialUnrollMaxIterationsMidTier = new OptionKey<>(8);
        public static final OptionKey<Integer> PartialUnrollMaxSizeHighTier = new OptionKey<>(200);
        public static final OptionKey<Integer> PartialUnrollMaxSizeMidTier = new OptionKey<>(400);
        public static final OptionKey<Integer> PartialUnrollMinFrequency = new OptionKey<>(5);
        public static final OptionKey<Integer> PartialUnrollCostReductionFactorHighTier = new OptionKey<>(2);
        public static final OptionKey<Integer> PartialUnrollCostReductionFactorMidTier = new OptionKey<>(2);
        public static final OptionKey<Integer> NonCountedStripMinedBenefitBoost = new OptionKey<>(2);
        public static final OptionKey<Integer> MultiExitCostFactor = new OptionKey<>(2);
        public static final OptionKey<Integer> MultiExitCostFactorSink = new OptionKey<>(1);
        // @formatter:on
    }

    public PartialUnrollPhase(EnterpriseLoopPolicies policies, CanonicalizerPhase canonicalizer) {
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
    }
}

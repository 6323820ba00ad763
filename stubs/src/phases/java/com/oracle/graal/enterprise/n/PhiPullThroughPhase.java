/* Stand-in of a whole optimization that the tiers only construct: the constructor they call and its option keys; run leaves the graph as it is. */
package com.oracle.graal.enterprise.n;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.options.OptionKey;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;

public class PhiPullThroughPhase extends BasePhase<CoreProviders> {
    public static class Options {
        // @formatter:off
        public static final OptionKey<Integer> CostNewLiveVariable = new OptionKey<>(1);
        public static final OptionKey<Double> CostReductionFactor = new OptionKey<>(1.0);
        public static final OptionKey<Integer> MaximumTransitiveEnabledPullFactor = new OptionKey<>(2);
        public static final OptionKey<Double> MinBlockFrequencyPull = new OptionKey<>(0.1);
        public static final OptionKey<Double> PullThroughPhiCodeSizeIncrease = new OptionKey<>(1.5);
        public static final OptionKey<Boolean> TryExplodeOverPhis = new OptionKey<>(true);
        public static final OptionKey<Boolean> TryPhiPhiPulls = new OptionKey<>(true);
        // @formatter:on
    }

    public PhiPullThroughPhase(CanonicalizerPhase canonicalizer) {
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
    }
}

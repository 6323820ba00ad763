/* Stand-in of a whole optimization that the tiers only construct: the constructor they call and its option keys; run leaves the graph as it is. */
package com.oracle.graal.enterprise.options;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.options.OptionKey;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;

public class StripMiningPhase extends BasePhase<CoreProviders> {
    public static class Options {
        // @formatter:off
        public static final OptionKey<Boolean> NonCountedStripMiningForceStripAll = new OptionKey<>(false);
        public static final OptionKey<Boolean> NonCountedStripMiningIgnoreSmallLoops = new OptionKey<>(true);
        public static final OptionKey<Integer> NonCountedStripMiningInnerLoopTrips = new OptionKey<>(-1);
        public static final OptionKey<Integer> NonCountedStripMiningMaximumInnerLoopTrips = new OptionKey<>(4096);
        public static final OptionKey<Double> NonCountedStripMiningMinFrequency = new OptionKey<>(10.0);
        public static final OptionKey<Integer> NonCountedStripMiningMinimumInnerLoopTrips = new OptionKey<>(16);
        public static final OptionKey<Boolean> NonCountedStripMiningReuseIVs = new OptionKey<>(true);
        // @formatter:on
    }

    public StripMiningPhase(CanonicalizerPhase canonicalizer) {
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
    }
}

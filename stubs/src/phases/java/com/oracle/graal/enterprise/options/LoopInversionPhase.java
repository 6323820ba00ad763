/* Stand-in of a whole optimization that the tiers only construct: the constructor they call and its option keys; run leaves the graph as it is. */
package com.oracle.graal.enterprise.options;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.options.OptionKey;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;

import com.oracle.graal.enterprise.policies.EnterpriseLoopPolicies;

public class LoopInversionPhase extends BasePhase<CoreProviders> {
    public static class LoopInversionOptions {
        // @formatter:off
        public static final OptionKey<Boolean> HighTierInversion = new OptionKey<>(true);
        public static final OptionKey<Boolean> LoopInversion = new OptionKey<>(true);
        public static final OptionKey<Boolean> MidTierInversion = new OptionKey<>(true);
        // @formatter:on
    }

    public LoopInversionPhase(EnterpriseLoopPolicies policies, CanonicalizerPhase canonicalizer) {
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
    }
}

/* Stand-in of a whole optimization that the tiers only construct: the constructor they call and its option keys; run leaves the graph as it is. */
package com.oracle.graal.enterprise.blinding;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.options.OptionKey;
import org.graalvm.compiler.phases.BasePhase;

public class BlindConstantsPhase extends BasePhase<CoreProviders> {
    public static class BlindConstantsOptions {
        // @formatter:off
        public static final OptionKey<Boolean> BlindConstants = new OptionKey<>(false);
        public static final OptionKey<Integer> MinimumBlindedConstantSize = new OptionKey<>(3);
        // @formatter:on
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
    }
}

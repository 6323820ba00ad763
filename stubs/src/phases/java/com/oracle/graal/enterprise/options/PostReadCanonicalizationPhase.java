/* Stand-in of a whole optimization that the tiers only construct: the constructor they call and its option keys; run leaves the graph as it is. */
package com.oracle.graal.enterprise.options;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.phases.BasePhase;

public class PostReadCanonicalizationPhase extends BasePhase<CoreProviders> {
    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
    }
}

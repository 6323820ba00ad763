/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.loop.phases;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.loop.LoopPolicies;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.phases.BasePhase;

/** Host phase; the stand-in leaves the graph as it is. */
public class LoopUnswitchingPhase extends BasePhase<CoreProviders> {
    /**
     * The policies are dropped here, though the host phase consults them.
     */
    public LoopUnswitchingPhase(LoopPolicies policies) {
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
    }
}

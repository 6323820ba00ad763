/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.common.inlining;

import java.util.List;

import org.graalvm.compiler.nodes.Invoke;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;
import org.graalvm.compiler.phases.common.inlining.policy.GreedyInliningPolicy;
import org.graalvm.compiler.phases.tiers.HighTierContext;

/** Host inlining; the stand-in leaves the graph as it is. */
public class InliningPhase extends BasePhase<HighTierContext> {
    public InliningPhase(GreedyInliningPolicy policy, CanonicalizerPhase canonicalizer) {
    }

    /** Limits inlining to these calls of the root graph. */
    public void setRootInvokes(List<Invoke> rootInvokes) {
    }

    /**
     * Empty here, and the constructor's arguments are ignored; Graal's phase inlines calls as its
     * policy decides.
     */
    @Override
    protected void run(StructuredGraph graph, HighTierContext context) {
    }
}

/* Stand-in of a whole optimization that the tiers only construct: the constructor they call and its option keys; run leaves the graph as it is. */
package com.oracle.graal.enterprise.redundancy;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.options.OptionKey;
import org.graalvm.compiler.phases.Phase;

/** Partial redundancy elimination that also schedules the graph, in place of the schedule phase. */
public class EnterprisePhase extends Phase {
    public static class PartialRedundancyOptions {
        public static final OptionKey<Boolean> PartialRedundancyElimination = new OptionKey<>(true);
    }

    @Override
    protected void run(StructuredGraph graph) {
    }
}

/*
 * Runs read-proxy insertion, a schedule check-and-clear, and read-proxy cleanup in that order as
 * one incrementally canonicalized phase, and skips graphs that have no loops.
 */
package com.oracle.graal.enterprise.readproxy;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.options.EnumOptionKey;
import org.graalvm.compiler.options.OptionKey;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;
import org.graalvm.compiler.phases.common.IncrementalCanonicalizerPhase;
import org.graalvm.compiler.phases.schedule.SchedulePhase;

public final class ReadProxyPhase extends IncrementalCanonicalizerPhase<CoreProviders> {
    public static final class Options {
        public static final OptionKey<SchedulePhase.SchedulingStrategy> ReadProxySchedulingStrategy = new EnumOptionKey<SchedulePhase.SchedulingStrategy>(SchedulePhase.SchedulingStrategy.LATEST_OUT_OF_LOOPS);
    }
    public ReadProxyPhase(final CanonicalizerPhase canonicalizer) {
        super(canonicalizer);
        appendPhase(new com.oracle.graal.enterprise.readproxy2.ReadProxyPhase());
        // ScheduleClearPhase asserts that a schedule is present, so the phase before it must leave
        // one behind.
        appendPhase(new ScheduleClearPhase());
        appendPhase(new com.oracle.graal.enterprise.readproxy2.ReadProxyCleanupPhase());
    }
    
    @Override
    protected void run(final StructuredGraph graph, final CoreProviders context) {
        // Graphs without loops are left untouched: no sub-phase and no canonicalization runs on
        // them.
        if (containsLoops(graph)) {
            super.run(graph, context);
        }
    }
    
    public static boolean containsLoops(final StructuredGraph graph) {
        return graph.hasLoops();
    }
}

/*
 * Verifies the graph's last schedule with ScheduleCheck and then removes it from the graph; a
 * schedule must exist, which is asserted before its control-flow graph is used.
 */
package com.oracle.graal.enterprise.readproxy;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.phases.BasePhase;

import com.oracle.graal.enterprise.schedule.ScheduleCheck;

public class ScheduleClearPhase extends BasePhase<CoreProviders> {
    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        assert graph.getLastSchedule() != null;
        ScheduleCheck.check(context, graph.getLastSchedule().getCFG());
        graph.clearLastSchedule();
    }
}

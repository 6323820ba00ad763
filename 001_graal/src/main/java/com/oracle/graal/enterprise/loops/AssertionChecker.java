/*
 * Checks, for use in an assert, that a graph is consistent before LIR generation. Every node is
 * visited: a use of a deleted input fails first, then the node's own verify. The last schedule, if
 * any, is then checked against the graph; any failure throws GraalError instead of returning
 * false.
 */
package com.oracle.graal.enterprise.loops;

import com.oracle.graal.enterprise.schedule.ScheduleCheck;

import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.options.OptionValues;

/**
 * Checks a graph before the backends build its LIR: every node keeps its own invariants and uses no
 * deleted node, and the last schedule, which the LIR is built in, still fits the graph. The backends
 * call it in an assert, so it runs only with assertions enabled.
 */
public final class AssertionChecker {
    /**
     * The checker has no state, so one instance serves every compilation.
     */
    private static final AssertionChecker CHECKER = new AssertionChecker();

    private AssertionChecker() {
    }

    /** The checker for compilations with the options; no option changes what it checks. */
    public static AssertionChecker forOptions(OptionValues options) {
        // The options are ignored; every call returns the same instance.
        return CHECKER;
    }

    /** True if the graph passes; a graph that fails throws an error naming the node. */
    public boolean verify(StructuredGraph graph) {
        // Inputs are checked before the node's own verify, so a deleted input is reported by name
        // rather than through whatever verify would do with it.
        for (Node node : graph.getNodes()) {
            for (Node input : node.inputs()) {
                if (input.isDeleted()) {
                    throw new GraalError("%s uses the deleted node %s", node, input);
                }
            }
            if (!node.verify()) {
                throw new GraalError("%s fails its own check", node);
            }
        }
        // A graph that has not been scheduled yet skips the schedule check.
        if (graph.getLastSchedule() != null) {
            ScheduleCheck.check(null, graph.getLastSchedule().getCFG());
        }
        // Always true on return, so an assert around the call fails only through the thrown
        // errors.
        return true;
    }
}

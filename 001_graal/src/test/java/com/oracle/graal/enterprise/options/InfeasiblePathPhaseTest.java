/*
 * Builds the two if chains of the class comment by hand, on one graph per test, and runs
 * InfeasiblePathPhase with its canonicalizer once, with empty providers. outer and inner are
 * uniqued condition nodes, so both chains test the very same condition nodes. The tests then read
 * which ifs and returns are still alive.
 */
package com.oracle.graal.enterprise.options;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.nodes.AbstractBeginNode;
import org.graalvm.compiler.nodes.BeginNode;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.EndNode;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.LogicNode;
import org.graalvm.compiler.nodes.LoopBeginNode;
import org.graalvm.compiler.nodes.LoopEndNode;
import org.graalvm.compiler.nodes.MergeNode;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.IntegerLessThanNode;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;
import org.graalvm.compiler.phases.tiers.MidTierContext;
import org.graalvm.compiler.phases.util.Providers;
import org.junit.jupiter.api.Test;

/**
 * {@code if (x < 10) { if (y < 5) SIDE; } if (x < 10) { if (y < 5) return 1; else return 2; }}: the
 * second {@code y < 5} is reached through {@code x < 10} again, so where SIDE ends the compilation
 * it is known false.
 */
class InfeasiblePathPhaseTest {
    private final OptionValues options = new OptionValues(OptionValues.newOptionMap());
    private final StructuredGraph graph = new StructuredGraph.Builder(options, DebugContext.forOptions(options)).build();
    private final ValueNode x = graph.addWithoutUnique(new ParameterNode(0, StampPair.createSingle(StampFactory.forInteger(32))));
    private final ValueNode y = graph.addWithoutUnique(new ParameterNode(1, StampPair.createSingle(StampFactory.forInteger(32))));
    private final LogicNode outer = graph.addOrUnique(new IntegerLessThanNode(x, ConstantNode.forInt(10, graph)));
    private final LogicNode inner = graph.addOrUnique(new IntegerLessThanNode(y, ConstantNode.forInt(5, graph)));
    /**
     * Set by build, so the tests can check whether the second inner test and its return 1
     * survived.
     */
    private ReturnNode returnsOne;
    private IfNode helper;

    private AbstractBeginNode begin(FixedNode next) {
        BeginNode begin = graph.add(new BeginNode());
        begin.setNext(next);
        return begin;
    }

    private ReturnNode ret(int value) {
        return graph.add(new ReturnNode(ConstantNode.forInt(value, graph)));
    }

    /** Builds the two if chains; {@code side} is what the first {@code y < 5} leads to. */
    private void build(FixedNode side) {
        // passed is where the first inner test goes when false, and skipped is where the first
        // outer test goes when false; both reach the merge before the second chain.
        EndNode passed = graph.add(new EndNode());
        EndNode skipped = graph.add(new EndNode());
        IfNode primary = graph.add(new IfNode(inner, begin(side), begin(passed), 0.1));
        graph.start().setNext(graph.add(new IfNode(outer, begin(primary), begin(skipped), 0.5)));
        MergeNode merge = graph.add(new MergeNode());
        merge.addForwardEnd(passed);
        merge.addForwardEnd(skipped);
        returnsOne = ret(1);
        // From the merge, x < 10 holds only on paths through the first inner test's false branch,
        // unless side also reaches the merge. So when side ends the compilation, the true branch
        // here cannot be taken.
        helper = graph.add(new IfNode(inner, begin(returnsOne), begin(ret(2)), 0.5));
        merge.setNext(graph.add(new IfNode(outer, begin(helper), begin(ret(3)), 0.5)));
    }

    private void runInfeasiblePathPhase() {
        // Every provider is null and the context holds no backend, so the phase and its
        // canonicalizer run here without any providers.
        Providers providers = new Providers(null, null, null, null, null, null, null, null, null, null, null);
        new InfeasiblePathPhase(CanonicalizerPhase.create()).apply(graph, new MidTierContext(providers, null, null, null));
    }

    @Test
    void branchImpliedByADominatingSinkIsRemoved() {
        // A return makes the side a sink, ending its path before the merge.
        build(ret(0));
        runInfeasiblePathPhase();
        // The second inner test and its return 1 are gone, but inner itself stays, still used by
        // the first chain's test.
        assertFalse(helper.isAlive());
        assertFalse(returnsOne.isAlive());
        assertTrue(inner.isAlive());
    }

    /** A side that runs into a loop with no exit is no sink, and deciding that must end. */
    @Test
    void branchIntoLoopWithoutExitIsNoSink() {
        // The side enters a loop whose body is only its loop end, so control never leaves it and
        // never reaches the merge.
        EndNode entry = graph.add(new EndNode());
        LoopBeginNode loopBegin = graph.add(new LoopBeginNode());
        loopBegin.addForwardEnd(entry);
        loopBegin.setNext(graph.add(new LoopEndNode(loopBegin)));
        build(entry);
        // The 20-second limit fails the test instead of hanging if the search around the loop does
        // not end.
        assertTimeoutPreemptively(Duration.ofSeconds(20), this::runInfeasiblePathPhase);
        // The looping side is not a sink, so the second inner test stays and still tests the same
        // node.
        assertTrue(helper.isAlive());
        assertSame(inner, helper.condition());
    }
}

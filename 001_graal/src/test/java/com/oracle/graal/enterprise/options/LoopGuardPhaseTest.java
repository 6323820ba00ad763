/*
 * Builds loops by hand on a graph that carries a method and a speculation log. Guards, a loop
 * entry and an exit test are appended to one fixed chain, in that order. Only the LoopGuardPhase
 * found in EnterpriseHighTier is then applied, with the providers of a started AMD64 backend.
 * Before and after the phase, kind() asks the backend's loops-data provider how the single loop's
 * count is classified, so each test shows the phase moving the loop to another kind. The
 * assertions then look for the guards and Pi nodes the phase added and how the exit test and phi
 * read them.
 */
package com.oracle.graal.enterprise.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.hotspot.CompilerLauncher;
import org.graalvm.compiler.nodes.BeginNode;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.EndNode;
import org.graalvm.compiler.nodes.FixedGuardNode;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.FrameState;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.LogicNode;
import org.graalvm.compiler.nodes.LoopBeginNode;
import org.graalvm.compiler.nodes.LoopEndNode;
import org.graalvm.compiler.nodes.LoopExitNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.PiNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.ValuePhiNode;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.nodes.calc.CompareNode;
import org.graalvm.compiler.nodes.calc.IntegerBelowNode;
import org.graalvm.compiler.nodes.calc.IntegerEqualsNode;
import org.graalvm.compiler.nodes.calc.IntegerLessThanNode;
import org.graalvm.compiler.nodes.calc.NarrowNode;
import org.graalvm.compiler.nodes.calc.SignExtendNode;
import org.graalvm.compiler.nodes.calc.SubNode;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.tiers.HighTierContext;
import org.graalvm.compiler.phases.util.Providers;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.hotspot.HostStart;
import com.oracle.graal.enterprise.loop.CountedLoopEx;
import com.oracle.graal.enterprise.loop.CountedLoopEx.LoopCountKind;
import com.oracle.graal.enterprise.loops.EnterpriseHighTier;

import jdk.vm.ci.hotspot.HotSpotSpeculationLog;
import jdk.vm.ci.meta.DeoptimizationReason;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.runtime.JVMCI;

/**
 * LoopGuardPhase run as the high tier runs it, with the loops-data provider the started backend
 * hands out, on loops whose count is not yet protected.
 */
class LoopGuardPhaseTest {
    /**
     * Host meta access, used only to look up this class's constructor as the graph's method.
     */
    private static final MetaAccessProvider META = JVMCI.getRuntime().getHostJVMCIBackend().getMetaAccess();
    /**
     * Providers of a started AMD64 backend; their loops-data provider classifies the loops, and
     * the phase runs with them.
     */
    private static final Providers PROVIDERS = CompilerLauncher.start(CompilerLauncher.target("amd64"), HostStart.OPTIONS).getProviders();

    private final StructuredGraph graph;
    /**
     * Tail of the straight fixed chain; guard appends to it, and loop ends it with the loop's
     * forward end.
     */
    private FixedWithNextNode last;
    /**
     * Set by loop and read by exitTest and the assertions, so loop must run before exitTest.
     */
    private LoopBeginNode loopBegin;

    LoopGuardPhaseTest() throws NoSuchMethodException {
        OptionValues options = new OptionValues(OptionValues.newOptionMap());
        // Gives the graph a root method, this class's own constructor, and a HotSpot speculation
        // log for the speculative guard the first test expects.
        graph = new StructuredGraph.Builder(options, DebugContext.forOptions(options)).method(META.lookupJavaMethod(LoopGuardPhaseTest.class.getDeclaredConstructor())).speculationLog(
                        new HotSpotSpeculationLog()).build();
        last = graph.start();
    }

    private ValueNode param(int index, int bits) {
        return graph.addWithoutUnique(new ParameterNode(index, StampPair.createSingle(StampFactory.forInteger(bits))));
    }

    private ValueNode constant(int bits, long value) {
        return ConstantNode.forIntegerBits(bits, value, graph);
    }

    private FixedGuardNode guard(LogicNode condition, boolean negated) {
        // The condition is uniqued into the graph. These guards carry BoundsCheckException, unlike
        // the LoopLimitCheck guard the phase adds.
        FixedGuardNode guard = graph.add(new FixedGuardNode(graph.addOrUnique(condition), DeoptimizationReason.BoundsCheckException, null, null, negated));
        last.setNext(guard);
        last = guard;
        return guard;
    }

    /** The loop's phi, stepping from {@code init} by adding {@code stride}, or subtracting it. */
    private ValuePhiNode loop(ValueNode init, int stride, boolean subtract) {
        EndNode entry = graph.add(new EndNode());
        // The loop's forward end closes the straight chain, so guards must be placed before loop
        // is called.
        last.setNext(entry);
        loopBegin = graph.add(new LoopBeginNode());
        loopBegin.addForwardEnd(entry);
        loopBegin.setStateAfter(graph.add(new FrameState(7)));
        // The phi takes the full range of init's width rather than init's own range.
        ValuePhiNode phi = graph.addWithoutUnique(new ValuePhiNode(init.stamp(NodeView.DEFAULT).unrestricted(), loopBegin));
        // Input 0 is the value from the forward end and input 1 the stepped value from the back
        // edge; the tests read them back as valueAt(0) and valueAt(1).
        phi.addInput(init);
        // The stride constant takes the bit width of init, so a 64-bit init gets a 64-bit step;
        // init must have an integer stamp.
        ValueNode step = constant(((IntegerStamp) init.stamp(NodeView.DEFAULT)).getBits(), stride);
        phi.addInput(graph.addOrUnique(subtract ? new SubNode(phi, step) : new AddNode(phi, step)));
        return phi;
    }

    /** The test right after the loop begin; the loop is left on {@code exitOnTrue}. */
    private IfNode exitTest(LogicNode test, boolean exitOnTrue, ValueNode result) {
        // The body only returns to the loop begin; the exit returns result, or nothing when result
        // is null.
        BeginNode body = graph.add(new BeginNode());
        body.setNext(graph.add(new LoopEndNode(loopBegin)));
        LoopExitNode exit = graph.add(new LoopExitNode(loopBegin));
        exit.setNext(graph.add(new ReturnNode(result)));
        // The true successor gets probability 0.1, whichever of exit and body that is.
        IfNode ifNode = graph.add(new IfNode(graph.addOrUnique(test), exitOnTrue ? exit : body, exitOnTrue ? body : exit, 0.1));
        loopBegin.setNext(ifNode);
        return ifNode;
    }

    /** Runs the LoopGuardPhase the high tier holds, with the providers of the started backend. */
    private void runLoopGuardPhase() {
        // findPhase with true searches nested suites as well. previous gives the phase found, so
        // only LoopGuardPhase runs, with the providers and no other context.
        new EnterpriseHighTier(graph.getOptions()).findPhase(LoopGuardPhase.class, true).previous().apply(graph, new HighTierContext(PROVIDERS, null, null));
    }

    private LoopCountKind kind() {
        // Loops data is computed afresh from the current graph on each call, and the graph holds
        // exactly one loop.
        return ((CountedLoopEx) PROVIDERS.getLoopsDataProvider().getLoopsData(graph).loops().get(0)).getLoopCountKind(false);
    }

    /**
     * True when to is from or one of its transitive inputs, searched depth first with no record of
     * visited nodes.
     */
    private static boolean reaches(Node from, Node to) {
        if (from == to) {
            return true;
        }
        for (Node input : from.inputs()) {
            if (reaches(input, to)) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@code for (i = 0; i != n; i++)}: init and limit may overlap, so a speculative guard
     * {@code 0 < n} goes before the loop, and the limit the exit test sees is narrowed under it.
     */
    @Test
    void loopWithNotEqualsExitGetsInitLimitGuard() {
        ValueNode n = param(0, 32);
        ValuePhiNode i = loop(constant(32, 0), 1, false);
        // An equality exit, counting up from 0 by 1, starts as MISSING_PROTECTION.
        IfNode exit = exitTest(new IntegerEqualsNode(i, n), true, null);
        assertEquals(LoopCountKind.MISSING_PROTECTION, kind());

        runLoopGuardPhase();

        // The guard is expected directly before the loop's forward end, the last node on the entry
        // path.
        FixedGuardNode guard = (FixedGuardNode) loopBegin.forwardEnd().predecessor();
        assertEquals(DeoptimizationReason.LoopLimitCheck, guard.getReason());
        IntegerLessThanNode relation = assertInstanceOf(IntegerLessThanNode.class, guard.condition());
        assertTrue(relation.getX().isJavaConstant() && relation.getX().asJavaConstant().asInt() == 0);
        assertSame(n, relation.getY());
        // Under the guard 0 < n, the limit is at least 0 + 1, so the Pi on n has lower bound 1.
        PiNode limit = assertInstanceOf(PiNode.class, ((CompareNode) exit.condition()).getY());
        assertSame(n, limit.object());
        assertSame(guard, limit.getGuard());
        assertEquals(1, ((IntegerStamp) limit.stamp(NodeView.DEFAULT)).lowerBound());
        assertEquals(LoopCountKind.COUNTED, kind());
    }

    /**
     * {@code for (i = (long) (int) x; i != (long) (int) y; i++)}: init and limit each sit under
     * two integer conversions that other
     * values share. The chain is copied for the loop down to the guarded value, which alone gets the
     * Pi; the shared conversions keep the unnarrowed value.
     */
    @Test
    void nestedSharedConversionsAreCopiedDownToTheGuardedValue() {
        ValueNode x = param(0, 64);
        ValueNode y = param(1, 64);
        // Both guards test the raw 64-bit parameters, and the Pi nodes must name these guards as
        // their anchors.
        FixedGuardNode initGuard = guard(new IntegerLessThanNode(x, constant(64, 10)), false);
        FixedGuardNode limitGuard = guard(new IntegerLessThanNode(y, constant(64, 100)), false);
        ValueNode narrowX = graph.addOrUnique(new NarrowNode(x, 32));
        ValueNode narrowY = graph.addOrUnique(new NarrowNode(y, 32));
        ValueNode init = graph.addOrUnique(new SignExtendNode(narrowX, 64));
        ValueNode limit = graph.addOrUnique(new SignExtendNode(narrowY, 64));
        ValuePhiNode i = loop(init, 1, false);
        // shared uses init, limit and both narrows outside the loop's own test, so the conversions
        // have users that must keep reading x and y.
        ValueNode shared = graph.addOrUnique(new AddNode(graph.addOrUnique(new AddNode(init, limit)), graph.addOrUnique(new SignExtendNode(graph.addOrUnique(new AddNode(narrowX, narrowY)), 64))));
        IfNode exit = exitTest(new IntegerEqualsNode(i, limit), true, shared);
        assertEquals(LoopCountKind.MISSING_PROTECTION, kind());

        runLoopGuardPhase();

        // The loop's own init and limit as they stand after the phase, possibly new copies.
        ValueNode loopInit = i.valueAt(0);
        ValueNode loopLimit = ((CompareNode) exit.condition()).getY();
        boolean initNarrowed = false;
        boolean limitNarrowed = false;
        // For each side, look for a Pi of the raw parameter, anchored at its guard and reached
        // through the loop's operand.
        for (PiNode pi : graph.getNodes().filter(PiNode.class)) {
            initNarrowed |= pi.object() == x && pi.getGuard() == initGuard && reaches(loopInit, pi);
            limitNarrowed |= pi.object() == y && pi.getGuard() == limitGuard && reaches(loopLimit, pi);
        }
        assertTrue(initNarrowed, "init " + loopInit);
        assertTrue(limitNarrowed, "limit " + loopLimit);
        // The loop's init is a copy, and the original narrows still read the unnarrowed
        // parameters.
        assertNotSame(init, loopInit);
        assertSame(x, ((NarrowNode) narrowX).getValue());
        assertSame(y, ((NarrowNode) narrowY).getValue());
    }

    /**
     * {@code i = x; do { i--; } while (!(i |<| y))} under a guard {@code !(x |<| 5)}: the guard
     * becomes the loop's unsigned range guard. The loop still lacks its limit protection, so the
     * phase must not take the same step again.
     */
    @Test
    void unsignedRangeGuardIsSetOnce() {
        ValueNode x = param(0, 32);
        ValueNode y = param(1, 32);
        // Negated, the guard holds when x is not unsigned-below 5, that is, x >= 5 unsigned.
        FixedGuardNode guard = guard(new IntegerBelowNode(x, constant(32, 5)), true);
        ValuePhiNode i = loop(x, 1, true);
        // The exit tests the decremented value, i - 1, for being unsigned-below y.
        exitTest(new IntegerBelowNode(i.valueAt(1), y), true, null);
        assertEquals(LoopCountKind.UNSIGNED_INIT_POTENTIALLY_NEGATIVE_MISSING_PROTECTION, kind());

        // The limit fails the test if the phase keeps repeating the same step.
        assertTimeoutPreemptively(Duration.ofSeconds(20), this::runLoopGuardPhase);

        // The existing guard is reused as the range guard rather than a new one, and the loop is
        // left needing only its limit protection.
        assertSame(guard, loopBegin.getUnsignedRangeGuard());
        assertEquals(LoopCountKind.MISSING_PROTECTION, kind());
    }
}

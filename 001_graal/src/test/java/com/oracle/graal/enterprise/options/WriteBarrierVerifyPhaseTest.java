/*
 * Builds straight-line graphs by hand, each test on a fresh graph whose fixed nodes are chained
 * after the start node through the shared `last` cursor, then ends the chain with a return and
 * runs WriteBarrierVerifyPhase with a card-table barrier set as the only provider. A verification
 * failure shows up as an AssertionError. Every barrier and store names the one object parameter
 * and the one address built from it. The last test instead lets the full mid tier of a started
 * backend place barriers in a loop, then removes one and reruns only the verifying phase.
 */
package com.oracle.graal.enterprise.options;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.hotspot.CompilerLauncher;
import org.graalvm.compiler.hotspot.HotSpotBackend;
import org.graalvm.compiler.nodes.BeginNode;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.EndNode;
import org.graalvm.compiler.nodes.FixedGuardNode;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.LoopBeginNode;
import org.graalvm.compiler.nodes.LoopEndNode;
import org.graalvm.compiler.nodes.LoopExitNode;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.ValuePhiNode;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.nodes.calc.IntegerLessThanNode;
import org.graalvm.compiler.nodes.calc.IsNullNode;
import org.graalvm.compiler.nodes.gc.CardTableBarrierSet;
import org.graalvm.compiler.nodes.gc.WriteBarrier;
import org.graalvm.compiler.nodes.memory.OnHeapMemoryAccess.BarrierType;
import org.graalvm.compiler.nodes.memory.WriteNode;
import org.graalvm.compiler.nodes.memory.address.AddressNode;
import org.graalvm.compiler.nodes.memory.address.OffsetAddressNode;
import org.graalvm.compiler.nodes.spi.PlatformConfigurationProvider;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.options.OptionsParser;
import org.graalvm.compiler.phases.OptimisticOptimizations;
import org.graalvm.compiler.phases.PhaseSuite;
import org.graalvm.compiler.phases.tiers.MidTierContext;
import org.graalvm.compiler.phases.util.Providers;
import org.graalvm.word.LocationIdentity;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.hotspot.HostStart;
import com.oracle.graal.enterprise.memory.GroupedWriteNode;
import com.oracle.graal.enterprise.memory.WriteGroupNode;

/**
 * A reference store without a barrier of its own must be covered by an earlier barrier for the
 * same object, with no deoptimization point in between; a grouped store by a barrier after its
 * group.
 */
class WriteBarrierVerifyPhaseTest {
    /**
     * Options with nothing set; the hand-built graphs need only a graph and a debug context.
     */
    private final OptionValues options = new OptionValues(OptionValues.newOptionMap());
    private final StructuredGraph graph = new StructuredGraph.Builder(options, DebugContext.forOptions(options)).build();
    /**
     * The single object both holds the written location and is the value every store writes, so
     * each store is a reference store.
     */
    private final ValueNode object = graph.addWithoutUnique(new ParameterNode(0, StampPair.createSingle(StampFactory.object())));
    /**
     * One address node shared by all barriers and stores, so the barrier and the store in a test
     * always name the very same address.
     */
    private final AddressNode address = graph.addOrUnique(new OffsetAddressNode(object, ConstantNode.forLong(16, graph)));
    /**
     * Tail of the control-flow chain built so far; append links after it and verify ends it, so
     * nodes must be appended in program order.
     */
    private FixedWithNextNode last = graph.start();

    /**
     * Adds the node to the graph and links it after the tail, so callers pass nodes not yet in the
     * graph; the returned node becomes the new tail.
     */
    private <T extends FixedWithNextNode> T append(T node) {
        last.setNext(graph.add(node));
        last = node;
        return node;
    }

    private void verify() {
        // Links a return after the tail without moving `last`, so calling verify again first needs
        // that return removed, as the grouped-store test does.
        last.setNext(graph.add(new ReturnNode(null)));
        // Only the platform configuration is set, carrying a card-table barrier set; every other
        // provider is left null.
        Providers providers = new Providers(null, null, null, null, null, null, null, null, new PlatformConfigurationProvider(new CardTableBarrierSet()), null, null);
        new WriteBarrierVerifyPhase().apply(graph, new MidTierContext(providers, null, null, null));
    }

    @Test
    void storeCoveredByEarlierBarrierPasses() {
        // Barrier first, then the store on the same address with nothing in between: the case the
        // phase accepts.
        append(new WriteBarrier(address));
        append(new WriteNode(address, LocationIdentity.any(), object, BarrierType.FIELD));
        verify();
    }

    @Test
    void deoptimizationBetweenBarrierAndStoreFails() {
        append(new WriteBarrier(address));
        // A guard on the object being null can deoptimize, and it sits between the barrier and the
        // store, so the barrier no longer covers the store.
        append(new FixedGuardNode(graph.addOrUnique(new IsNullNode(object)), null, null, null, true));
        append(new WriteNode(address, LocationIdentity.any(), object, BarrierType.FIELD));
        assertThrows(AssertionError.class, this::verify);
    }

    @Test
    void groupedStoreNeedsBarrierAfterItsGroup() {
        // The group is added up front because the grouped store names it when built; it is then
        // linked by hand, since append would pass it to graph.add a second time.
        WriteGroupNode group = graph.add(new WriteGroupNode());
        append(new GroupedWriteNode(address, LocationIdentity.any(), object, BarrierType.FIELD, group));
        last.setNext(group);
        last = group;
        // The group is followed only by the return, so no barrier comes after it and verification
        // must fail.
        assertThrows(AssertionError.class, this::verify);
        // Takes back the return that verify linked after the group, unlinking it before deleting
        // it, so the chain can go on from the group.
        ReturnNode end = (ReturnNode) group.next();
        group.setNext(null);
        end.safeDelete();
        // With a barrier now after the group, the same graph passes.
        append(new WriteBarrier(address));
        verify();
    }

    /** Run with the serial collector (the README's flag): the started backend's barrier set marks cards. */
    @Test
    void storeInLoopGetsItsBarrierInTheStartedMidTier() {
        // Barrier-elimination verification is switched on by name; these options build the backend
        // and its suites.
        OptionValues verifying = OptionsParser.parseOptions(Map.of("VerifyWriteBarrierElimination", "true"));
        HotSpotBackend backend = HostStart.backend(CompilerLauncher.target("amd64").arch, verifying);
        PhaseSuite<MidTierContext> midTier = backend.getProviders().getSuites().createSuites(verifying).getMidTier();
        // for (int i = 0; i < 10; i++) { o.f = o; } return
        LoopBeginNode loopBegin = graph.add(new LoopBeginNode());
        EndNode entry = graph.add(new EndNode());
        graph.start().setNext(entry);
        loopBegin.addForwardEnd(entry);
        // The phi's first input is the entry value 0 and its second, the back-edge value, is i +
        // 1.
        ValuePhiNode i = graph.addWithoutUnique(new ValuePhiNode(StampFactory.forInteger(32), loopBegin));
        i.addInput(ConstantNode.forInt(0, graph));
        i.addInput(graph.addOrUnique(new AddNode(i, ConstantNode.forInt(1, graph))));
        BeginNode body = graph.add(new BeginNode());
        WriteNode store = graph.add(new WriteNode(address, LocationIdentity.any(), object, BarrierType.FIELD));
        body.setNext(store);
        store.setNext(graph.add(new LoopEndNode(loopBegin)));
        LoopExitNode exit = graph.add(new LoopExitNode(loopBegin));
        exit.setNext(graph.add(new ReturnNode(null)));
        // The if needs both body and exit built first; i < 10 sends control to the body with
        // probability 0.9, otherwise out of the loop.
        loopBegin.setNext(graph.add(new IfNode(graph.addOrUnique(new IntegerLessThanNode(i, ConstantNode.forInt(10, graph))), body, exit, 0.9)));

        MidTierContext context = new MidTierContext(backend.getProviders(), backend, OptimisticOptimizations.ALL, null);
        // The whole mid tier runs, barrier placement included; the cast below expects the store to
        // be followed directly by its barrier.
        midTier.apply(graph, context);
        WriteBarrier barrier = (WriteBarrier) store.next();

        // Removing the placed barrier leaves the store in the loop uncovered.
        graph.removeFixed(barrier);
        // findPhase gives a list iterator positioned after the phase, so previous() yields the
        // verifying phase itself, which alone is rerun.
        AssertionError missing = assertThrows(AssertionError.class, () -> midTier.findPhase(WriteBarrierVerifyPhase.class).previous().apply(graph, context));
        assertTrue(missing.getMessage().startsWith("Write barrier must be present"), missing.getMessage());
    }
}

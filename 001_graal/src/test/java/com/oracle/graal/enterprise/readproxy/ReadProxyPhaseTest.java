/*
 * Tests the read proxy phase of the enterprise mid tier with write motion on. The first test
 * builds a graph already past floating reads, with two floating reads anchored at the start that a
 * loop condition uses. A node event listener records the read behind every ReadProxyNode the suite
 * adds. The test then checks that proxies were made for both reads in order, that none remain,
 * that the fixed chain is unchanged, and that no schedule is left. The second test passes a loop
 * with a field store and a load after it through the started host backend's tiers and checks that
 * no proxies remain and both accesses survive.
 */
package com.oracle.graal.enterprise.readproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.graph.Graph;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.hotspot.CompilerLauncher;
import org.graalvm.compiler.hotspot.HotSpotBackend;
import org.graalvm.compiler.nodes.BeginNode;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.EndNode;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.LoopBeginNode;
import org.graalvm.compiler.nodes.LoopEndNode;
import org.graalvm.compiler.nodes.LoopExitNode;
import org.graalvm.compiler.nodes.NamedLocationIdentity;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.StructuredGraph.StageFlag;
import org.graalvm.compiler.nodes.ValuePhiNode;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.nodes.calc.IntegerLessThanNode;
import org.graalvm.compiler.nodes.memory.FloatingReadNode;
import org.graalvm.compiler.nodes.memory.OnHeapMemoryAccess.BarrierType;
import org.graalvm.compiler.nodes.memory.ReadNode;
import org.graalvm.compiler.nodes.memory.WriteNode;
import org.graalvm.compiler.nodes.memory.address.OffsetAddressNode;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.options.OptionsParser;
import org.graalvm.compiler.phases.tiers.MidTierContext;
import org.graalvm.compiler.phases.util.Providers;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.hotspot.HostStart;
import com.oracle.graal.enterprise.loops.EnterpriseMidTier;
import com.oracle.graal.enterprise.readproxy2.ReadProxyNode;

import jdk.vm.ci.runtime.JVMCI;
import jdk.vm.ci.runtime.JVMCIBackend;

class ReadProxyPhaseTest {

    @Test
    void proxiesOfTwoFloatingReadsBetweenFixedNodesKeepTheScheduleConsistent() {
        // The read proxy scheduling strategy is set by name, and write motion is turned on.
        OptionValues options = OptionsParser.parseOptions(Map.of("ReadProxySchedulingStrategy", "LATEST_OUT_OF_LOOPS", "OptWriteMotion", "true"));
        StructuredGraph graph = new StructuredGraph.Builder(options, DebugContext.forOptions(options)).name("proxies").build();
        // Marks the graph as past the floating reads stage, so the phases treat FloatingReadNodes
        // as expected input.
        graph.setAfterStage(StageFlag.FLOATING_READS);
        ParameterNode object = graph.addWithoutUnique(new ParameterNode(0, StampPair.createSingle(StampFactory.objectNonNull())));
        // r1 = o.a; r2 = o.b, both after the start: while (r1 < r2) {} return r1
        FloatingReadNode r1 = graph.addWithoutUnique(new FloatingReadNode(graph.add(new OffsetAddressNode(object, ConstantNode.forLong(12, graph))), NamedLocationIdentity.mutable("a"),
                        graph.start(), StampFactory.forInteger(32)));
        // r2 reads a different location at another offset. Both reads hang from the start, and
        // neither depends on the other.
        FloatingReadNode r2 = graph.addWithoutUnique(new FloatingReadNode(graph.add(new OffsetAddressNode(object, ConstantNode.forLong(16, graph))), NamedLocationIdentity.mutable("b"),
                        graph.start(), StampFactory.forInteger(32)));
        LoopBeginNode loopBegin = graph.add(new LoopBeginNode());
        EndNode entry = graph.add(new EndNode());
        // The start goes straight to the loop entry, so no fixed node lies between them. An
        // assertion below checks this still holds after the suite.
        graph.start().setNext(entry);
        loopBegin.addForwardEnd(entry);
        BeginNode body = graph.add(new BeginNode());
        body.setNext(graph.add(new LoopEndNode(loopBegin)));
        LoopExitNode exit = graph.add(new LoopExitNode(loopBegin));
        exit.setNext(graph.add(new ReturnNode(r1)));
        // The loop body is empty and the condition r1 < r2 uses both reads inside the loop. r1 is
        // also returned after the exit.
        loopBegin.setNext(graph.add(new IfNode(graph.addOrUnique(new IntegerLessThanNode(r1, r2)), body, exit, 0.9)));

        JVMCIBackend backend = JVMCI.getRuntime().getHostJVMCIBackend();
        // Only meta access, code cache and constant reflection are given; the other providers are
        // null.
        Providers providers = new Providers(backend.getMetaAccess(), backend.getCodeCache(), backend.getConstantReflection(), null, null, null, null, null, null, null, null);
        List<Node> proxied = new ArrayList<>();
        // Records, in creation order, the floating read each new proxy stands for.
        Graph.NodeEventListener listener = new Graph.NodeEventListener() {
            @Override
            public void nodeAdded(Node node) {
                if (node instanceof ReadProxyNode) {
                    proxied.add(((ReadProxyNode) node).getFloatingRead());
                }
            }
        };
        // The suite the mid tier holds with OptWriteMotion on. The schedule check in its middle
        // fails when the listed proxies do not follow the fixed chain.
        try (Graph.NodeEventScope scope = graph.trackNodeEvents(listener)) {
            // Running inside the event scope means only nodes added during this run reach the
            // listener. previous() returns the entry the search matched.
            new EnterpriseMidTier(options).findPhase(ReadProxyPhase.class).previous().apply(graph, new MidTierContext(providers, null, null, null));
        }

        // One proxy each for r1 and r2, added in that order.
        assertEquals(List.of(r1, r2), proxied);
        // Every proxy the suite added is gone again by its end.
        assertTrue(graph.getNodes(ReadProxyNode.TYPE).isEmpty());
        // The start still leads directly to the loop entry.
        assertSame(entry, graph.start().next());
        // The suite leaves no schedule stored on the graph.
        assertNull(graph.getLastSchedule());
    }

    @Test
    void loopWithFieldStoreRunsThroughTheTiersWithWriteMotion() {
        // Only write motion is set; the read proxy scheduling strategy keeps its default.
        OptionValues options = OptionsParser.parseOptions(Map.of("OptWriteMotion", "true"));
        StructuredGraph graph = new StructuredGraph.Builder(options, DebugContext.forOptions(options)).name("store loop").build();
        ParameterNode object = graph.addWithoutUnique(new ParameterNode(0, StampPair.createSingle(StampFactory.objectNonNull())));
        ParameterNode n = graph.addWithoutUnique(new ParameterNode(1, StampPair.createSingle(StampFactory.forInteger(32))));
        ParameterNode y = graph.addWithoutUnique(new ParameterNode(2, StampPair.createSingle(StampFactory.forInteger(32))));
        // for (int i = 0; i < n; i++) { o.g = y; } return o.f
        LoopBeginNode loopBegin = graph.add(new LoopBeginNode());
        EndNode entry = graph.add(new EndNode());
        graph.start().setNext(entry);
        loopBegin.addForwardEnd(entry);
        // Induction variable i takes 0 from the forward end and i + 1 from the back edge. The
        // input order follows the order of the loop's ends.
        ValuePhiNode i = graph.addWithoutUnique(new ValuePhiNode(StampFactory.forInteger(32), loopBegin));
        i.addInput(ConstantNode.forInt(0, graph));
        i.addInput(graph.addOrUnique(new AddNode(i, ConstantNode.forInt(1, graph))));
        BeginNode body = graph.add(new BeginNode());
        // The body stores y to location g at offset 16 with no barrier. The load after the exit
        // reads a different location, f, at offset 12.
        WriteNode store = graph.add(new WriteNode(graph.addOrUnique(new OffsetAddressNode(object, ConstantNode.forLong(16, graph))), NamedLocationIdentity.mutable("g"), y, BarrierType.NONE));
        body.setNext(store);
        store.setNext(graph.add(new LoopEndNode(loopBegin)));
        LoopExitNode exit = graph.add(new LoopExitNode(loopBegin));
        ReadNode load = graph.add(new ReadNode(graph.addOrUnique(new OffsetAddressNode(object, ConstantNode.forLong(12, graph))), NamedLocationIdentity.mutable("f"), StampFactory.forInteger(32),
                        BarrierType.NONE));
        exit.setNext(load);
        load.setNext(graph.add(new ReturnNode(load)));
        loopBegin.setNext(graph.add(new IfNode(graph.addOrUnique(new IntegerLessThanNode(i, n)), body, exit, 0.9)));

        // Creates a host backend for the amd64 target with these options. HostStart.compile then
        // takes the graph through that backend's tiers.
        HotSpotBackend backend = HostStart.backend(CompilerLauncher.target("amd64").arch, options);
        HostStart.compile(backend, graph);

        assertTrue(graph.getNodes(ReadProxyNode.TYPE).isEmpty());
        // Neither the store in the loop nor the load after it is removed.
        assertTrue(store.isAlive() && load.isAlive());
    }
}

/*
 * Checks that lowering a load group whose only component sits behind an InputWrapperNode still
 * yields a vector of the original read. The test schedules a graph holding one float array read
 * and builds the block analysis that lowering takes from that schedule. It then adds a group to a
 * SimdGraph with one wrapped read-vector component that matched that read. Lowering must give a
 * ReinterpretNode over the read whose vector stamp has one lane.
 */
package com.oracle.graal.enterprise.simd2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Collections;
import java.util.List;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.NamedLocationIdentity;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.ReinterpretNode;
import org.graalvm.compiler.nodes.memory.OnHeapMemoryAccess.BarrierType;
import org.graalvm.compiler.nodes.memory.ReadNode;
import org.graalvm.compiler.nodes.memory.address.OffsetAddressNode;
import org.graalvm.compiler.nodes.spi.LoopsDataProvider;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.schedule.SchedulePhase;
import org.graalvm.compiler.phases.util.Providers;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.cse.BlockAnalysis;
import com.oracle.graal.enterprise.matching.Match;
import com.oracle.graal.enterprise.vectorops.ReadVectorOperation;
import com.oracle.graal.enterprise.vectorplugins.VectorStamp;

import jdk.vm.ci.meta.JavaKind;

class LoadGroupNodeTest {

    @Test
    void aSingleWrappedFloatLoadBecomesAOneLaneVector() {
        OptionValues options = new OptionValues(OptionValues.newOptionMap());
        StructuredGraph graph = new StructuredGraph.Builder(options, DebugContext.forOptions(options)).build();
        ValueNode array = graph.addWithoutUnique(new ParameterNode(0, StampPair.createSingle(StampFactory.objectNonNull())));
        // A float read at offset 16 in the array location, placed right after the start and
        // returned.
        ReadNode read = graph.add(new ReadNode(graph.add(new OffsetAddressNode(array, ConstantNode.forLong(16, graph))), NamedLocationIdentity.getArrayLocation(JavaKind.Float),
                        StampFactory.forKind(JavaKind.Float), BarrierType.ARRAY));
        graph.start().setNext(read);
        read.setNext(graph.add(new ReturnNode(read)));
        // BlockAnalysis takes its CFG and schedule from getLastSchedule, so the graph has to be
        // scheduled first.
        new SchedulePhase(SchedulePhase.SchedulingStrategy.LATEST_OUT_OF_LOOPS).apply(graph, false);
        // Only the loops data provider is given; every other provider is null.
        Providers providers = new Providers(null, null, null, null, null, null, null, null, null, null, new LoopsDataProvider());
        BlockAnalysis analysis = new BlockAnalysis(null, graph.getLastSchedule().getCFG(), graph.getLastSchedule(), providers);

        // Group CSE may put a wrapper in the place of a load group's component.
        SimdGraph simdGraph = new SimdGraph(graph);
        // The group is created with a callback that does nothing.
        LoadGroupNode group = simdGraph.add(new LoadGroupNode(g -> {
        }));
        // The match covers just the one read and has no inputs.
        Match match = new Match(new ReadVectorOperation(), 1, Collections.emptyList(), List.<Node> of(read));
        ComponentNode load = simdGraph.add(new ComponentNode(match, Collections.emptyList(), null));
        // The group's only component is the wrapper, not the ComponentNode itself.
        group.addComponent(simdGraph.add(new InputWrapperNode(load)));

        // The lowering is passed a function that returns null and a consumer that does nothing.
        // Its result must be a ReinterpretNode.
        ReinterpretNode lowered = assertInstanceOf(ReinterpretNode.class, group.lower(analysis, graph, g -> null, (g, v) -> {
        }));
        // The vector is built straight from the original read, not a copy of it.
        assertSame(read, lowered.getValue());
        // One lane, matching the single read the match covers.
        assertEquals(1, ((VectorStamp) lowered.stamp(NodeView.DEFAULT)).getLength());
    }
}

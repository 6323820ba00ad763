/*
 * Tests lowering of a load group built from reads on a graph built by hand. Each read is wrapped
 * in a one-read match of a vector read operation and added as a component of the group. The lower
 * helper schedules the graph, builds a block analysis over that schedule and calls the group's
 * lower. One test checks that a single wrapped float load gives a reinterpretation of the read
 * with vector length 1. The other checks that two int loads in different blocks give one read
 * guarded and placed like the load in the dominated block.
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
import org.graalvm.compiler.nodes.BeginNode;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.NamedLocationIdentity;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.IntegerLessThanNode;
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

    /**
     * JUnit creates a fresh instance for each test method, so every test builds its reads in its
     * own graph and SIMD graph.
     */
    private final OptionValues options = new OptionValues(OptionValues.newOptionMap());
    private final StructuredGraph graph = new StructuredGraph.Builder(options, DebugContext.forOptions(options)).build();
    /**
     * A non-null object parameter that serves as the base address of every read.
     */
    private final ValueNode array = graph.addWithoutUnique(new ParameterNode(0, StampPair.createSingle(StampFactory.objectNonNull())));
    private final SimdGraph simdGraph = new SimdGraph(graph);

    private ReadNode read(JavaKind kind, long offset) {
        // Each read is at the array plus a constant offset, with the array location of its kind;
        // offsets 16 and 20 are 4 bytes apart, the size of an int.
        return graph.add(new ReadNode(graph.add(new OffsetAddressNode(array, ConstantNode.forLong(offset, graph))), NamedLocationIdentity.getArrayLocation(kind),
                        StampFactory.forKind(kind), BarrierType.ARRAY));
    }

    private ComponentNode load(ReadNode read) {
        // The match covers only this one read node, with no input matches.
        Match match = new Match(new ReadVectorOperation(), 1, Collections.emptyList(), List.<Node> of(read));
        return simdGraph.add(new ComponentNode(match, Collections.emptyList(), null));
    }

    private ValueNode lower(LoadGroupNode group) {
        // Scheduling must come first: the block analysis takes its control flow graph and block
        // order from the graph's last schedule.
        new SchedulePhase(SchedulePhase.SchedulingStrategy.LATEST_OUT_OF_LOOPS).apply(graph, false);
        // Only a loops data provider is supplied; every other provider is null.
        Providers providers = new Providers(null, null, null, null, null, null, null, null, null, null, new LoopsDataProvider());
        BlockAnalysis analysis = new BlockAnalysis(null, graph.getLastSchedule().getCFG(), graph.getLastSchedule(), providers);
        // The callbacks passed to lower return null and do nothing.
        return group.lower(analysis, graph, g -> null, (g, v) -> {
        });
    }

    @Test
    void aSingleWrappedFloatLoadBecomesAOneLaneVector() {
        ReadNode read = read(JavaKind.Float, 16);
        graph.start().setNext(read);
        read.setNext(graph.add(new ReturnNode(read)));

        // Group CSE may put a wrapper in the place of a load group's component.
        LoadGroupNode group = simdGraph.add(new LoadGroupNode(g -> {
        }));
        // The wrapper takes the place of the plain component, so lowering must look through it to
        // the read.
        group.addComponent(simdGraph.add(new InputWrapperNode(load(read))));

        ReinterpretNode lowered = assertInstanceOf(ReinterpretNode.class, lower(group));
        assertSame(read, lowered.getValue());
        // The result reinterprets the original read, not a new load, as a vector with one lane.
        assertEquals(1, ((VectorStamp) lowered.stamp(NodeView.DEFAULT)).getLength());
    }

    @Test
    void theVectorReadOfLoadsInTwoBlocksFollowsTheLoadOfTheDominatedBlock() {
        // a[0]; if (x < 0) { a[1]; } return, the second load guarded by its branch
        ReadNode first = read(JavaKind.Int, 16);
        ReadNode second = read(JavaKind.Int, 20);
        ValueNode x = graph.addWithoutUnique(new ParameterNode(1, StampPair.createSingle(StampFactory.forInteger(32))));
        BeginNode thenBranch = graph.add(new BeginNode());
        BeginNode elseBranch = graph.add(new BeginNode());
        graph.start().setNext(first);
        first.setNext(graph.add(new IfNode(graph.addOrUnique(new IntegerLessThanNode(x, ConstantNode.forInt(0, graph))), thenBranch, elseBranch, 0.5)));
        thenBranch.setNext(second);
        // Guarding the second read by the then branch ties it to that block, which the block of
        // the first read dominates.
        second.setGuard(thenBranch);
        second.setNext(graph.add(new ReturnNode(null)));
        elseBranch.setNext(graph.add(new ReturnNode(null)));

        LoadGroupNode group = simdGraph.add(new LoadGroupNode(g -> {
        }));
        group.addComponent(load(first));
        group.addComponent(load(second));

        ReadNode lowered = assertInstanceOf(ReadNode.class, lower(group));
        // The combined read takes over the second load's guard, so it cannot float above the
        // branch.
        assertSame(thenBranch, lowered.getGuard());
        // It is placed directly after the second load, in the dominated block, where both loaded
        // values are available.
        assertSame(second, lowered.predecessor());
    }
}

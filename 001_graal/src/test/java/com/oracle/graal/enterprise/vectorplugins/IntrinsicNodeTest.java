/*
 * Checks how IntrinsicNode, a slice given by a source vector, an offset and a lane count,
 * canonicalizes and lowers. Slices of a ConcatNode2 are rebased onto the input that holds them,
 * and slices of constant vectors fold to constants. Lowering a one-lane slice walks through nested
 * slices and through phis of vector values. Graphs and helper nodes come from VectorStampTest.
 */
package com.oracle.graal.enterprise.vectorplugins;

import static com.oracle.graal.enterprise.vectorplugins.VectorStampTest.canonicalize;
import static com.oracle.graal.enterprise.vectorplugins.VectorStampTest.graph;
import static com.oracle.graal.enterprise.vectorplugins.VectorStampTest.ints;
import static com.oracle.graal.enterprise.vectorplugins.VectorStampTest.lanes;
import static com.oracle.graal.enterprise.vectorplugins.VectorStampTest.range;
import static com.oracle.graal.enterprise.vectorplugins.VectorStampTest.vector;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.graalvm.collections.EconomicMap;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.nodes.MergeNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValuePhiNode;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;
import org.junit.jupiter.api.Test;

import jdk.vm.ci.meta.JavaConstant;

class IntrinsicNodeTest {

    @Test
    void slicesLookThroughConcatenationsAndFoldConstants() {
        StructuredGraph graph = graph();
        ParameterNode x = vector(graph, range(0, 1), range(1, 2), range(2, 3), range(3, 4));
        ParameterNode y = vector(graph, range(10, 11), range(11, 12), range(12, 13), range(13, 14));
        ConcatNode2 concat = graph.unique(new ConcatNode2(x, y));
        // Lane 5 of the 8-lane concatenation is lane 1 of y, whose range is [11, 12].
        assertEquals(range(11, 12), ((VectorStamp) concat.stamp(NodeView.DEFAULT)).getElementStamp(5));

        // Lanes 5 and 6 lie wholly in y, which starts at lane 4, so the slice is rebased onto y at
        // offset 5-4=1 and keeps the two matching lane stamps.
        IntrinsicNode slice = (IntrinsicNode) canonicalize(graph, new IntrinsicNode(concat, 5, 2));
        assertSame(y, slice.getValue());
        assertEquals(1, slice.getOffset());
        assertEquals(new VectorStamp(new Stamp[]{range(11, 12), range(12, 13)}), slice.stamp(NodeView.DEFAULT));

        StructuredGraph constants = graph();
        // Two lanes from offset 1 of 10,20,30,40 fold to the vector constant 20,30.
        assertEquals(lanes(20, 30), canonicalize(constants, new IntrinsicNode(ints(constants, 10, 20, 30, 40), 1, 2)).asConstant());
        StructuredGraph scalar = graph();
        // A one-lane slice folds to a scalar JavaConstant, not a one-lane vector: lane 3 is 40.
        assertEquals(JavaConstant.forInt(40), canonicalize(scalar, new IntrinsicNode(ints(scalar, 10, 20, 30, 40), 3, 1)).asConstant());
    }

    @Test
    void loweringLaneZeroOfASliceReadsTheLaneAtTheSliceOffset() {
        StructuredGraph graph = graph();
        IntrinsicNode slice = graph.addWithoutUnique(new IntrinsicNode(ints(graph, 10, 20, 30, 40), 2, 2));
        // Lane 0 of a slice starting at 2 is lane 0+2=2 of the constants, the 30 checked below.
        IntrinsicNode lane = graph.addWithoutUnique(new IntrinsicNode(slice, 0, 1));
        ReturnNode ret = graph.add(new ReturnNode(lane));
        graph.start().setNext(ret);
        // Lowering is called on the node directly; the canonicalizer then folds what it left into
        // a constant.
        lane.lower(EconomicMap.create(), null);
        CanonicalizerPhase.create().apply(graph, null);
        assertEquals(JavaConstant.forInt(30), ret.result().asConstant());
    }

    @Test
    void loweringThroughPhisGivesTheUsersTheLoweredValueOfTheSlice() {
        StructuredGraph graph = graph();
        MergeNode merge = graph.add(new MergeNode());
        ValuePhiNode first = graph.addWithoutUnique(new ValuePhiNode(VectorStamp.create(range(0, 9), 2), merge, ints(graph, 1, 2)));
        ValuePhiNode second = graph.addWithoutUnique(new ValuePhiNode(VectorStamp.create(range(0, 9), 2), merge, ints(graph, 3, 4)));
        // Takes lane 0 of a sum of two vector phis, so lowering has to carry the lane choice into
        // each phi input.
        IntrinsicNode lane = graph.addWithoutUnique(new IntrinsicNode(graph.addWithoutUnique(new AddNode(first, second)), 0, 1));
        ReturnNode ret = graph.add(new ReturnNode(lane));
        graph.start().setNext(ret);
        lane.lower(EconomicMap.create(), null);
        // The result becomes a scalar AddNode whose inputs are phis over lane 0 of each constant,
        // 1 and 3.
        AddNode sum = assertInstanceOf(AddNode.class, ret.result());
        assertEquals(JavaConstant.forInt(1), ((ValuePhiNode) sum.getX()).valueAt(0).asConstant());
        assertEquals(JavaConstant.forInt(3), ((ValuePhiNode) sum.getY()).valueAt(0).asConstant());
    }
}

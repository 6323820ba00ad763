/*
 * Checks that vector stamps combine lane by lane, and that add, shift, narrow, divide, broadcast
 * and blend fold or derive their stamps one lane at a time. Small helpers build a fresh graph,
 * vector constants either as graph nodes or as bare values, 32-bit range stamps, and parameters
 * that carry a VectorStamp. canonicalize hangs a value off a return so the canonicalizer can reach
 * it, then reports what the return holds afterwards. Each test makes its own graph, so tests share
 * no graph state.
 */
package com.oracle.graal.enterprise.vectorplugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.graalvm.collections.EconomicMap;
import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.nodes.calc.LeftShiftNode;
import org.graalvm.compiler.nodes.calc.NarrowNode;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;
import org.junit.jupiter.api.Test;

import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaConstant;

class VectorStampTest {

    /**
     * An empty graph built from default options, with a debug context derived from those options;
     * no method is attached.
     */
    static StructuredGraph graph() {
        OptionValues options = new OptionValues(EconomicMap.create());
        return new StructuredGraph.Builder(options, DebugContext.forOptions(options)).build();
    }

    /** Returns {@code value} from the graph, canonicalizes the graph and gives what is returned. */
    static ValueNode canonicalize(StructuredGraph graph, ValueNode value) {
        // The value is added together with its inputs, and the start leads straight to the new
        // return, so the graph has one path for the canonicalizer to walk.
        ReturnNode ret = graph.add(new ReturnNode(graph.addOrUniqueWithInputs(value)));
        graph.start().setNext(ret);
        CanonicalizerPhase.create().apply(graph, null);
        // Canonicalization may replace the value, so the result is read back from the return
        // rather than taken from the argument.
        return ret.result();
    }

    /**
     * Each long is cast to int before it is wrapped, so a value outside the int range wraps
     * around; unique lets an equal vector constant already in the graph be reused.
     */
    static ConstantNode ints(StructuredGraph graph, long... values) {
        JavaConstant[] lanes = new JavaConstant[values.length];
        for (int i = 0; i < values.length; i++) {
            lanes[i] = JavaConstant.forInt((int) values[i]);
        }
        return graph.unique(VectorConstant.createNode(lanes));
    }

    /**
     * Every parameter made here has index 0 and is added without uniquing, so two calls on one
     * graph give two distinct nodes.
     */
    static ParameterNode vector(StructuredGraph graph, Stamp... lanes) {
        return graph.addWithoutUnique(new ParameterNode(0, StampPair.createSingle(new VectorStamp(lanes))));
    }

    /**
     * The same lanes as ints, but as a bare VectorConstant, for comparing with asConstant or fold
     * results without touching a graph.
     */
    static VectorConstant lanes(long... values) {
        Constant[] lanes = new Constant[values.length];
        for (int i = 0; i < values.length; i++) {
            lanes[i] = JavaConstant.forInt((int) values[i]);
        }
        return new VectorConstant(lanes);
    }

    /**
     * A 32-bit stamp covering lower to upper inclusive; range(5, 5) is the stamp of the single
     * value 5.
     */
    static IntegerStamp range(long lower, long upper) {
        return IntegerStamp.create(32, lower, upper);
    }

    @Test
    void meetAndJoinWorkLaneByLane() {
        VectorStamp a = new VectorStamp(new Stamp[]{range(0, 10), range(5, 5)});
        VectorStamp b = new VectorStamp(new Stamp[]{range(20, 30), range(-1, -1)});
        // The masks of a meet may be looser than those of a fresh range, so the ranges are compared.
        assertEquals("vector[i32 [0 - 30], i32 [-1 - 5]]", a.meet(b).toString());
        // Join intersects lane by lane: [0,10] with [5,20] gives [5,10], and [5,5] with [0,9]
        // keeps [5,5].
        assertEquals(new VectorStamp(new Stamp[]{range(5, 10), range(5, 5)}), a.join(new VectorStamp(new Stamp[]{range(5, 20), range(0, 9)})));
        // Lane 0 pairs [0,10] with [20,30] and lane 1 pairs [5,5] with [-1,-1]; neither pair
        // overlaps, so the join holds no values.
        assertFalse(a.join(b).hasValues());
        // A two-lane stamp and a three-lane stamp are not compatible, whatever their element
        // stamps.
        assertFalse(a.isCompatible(VectorStamp.create(range(0, 1), 3)));
        // Concatenation appends lanes, so two one-lane [1,1] stamps equal one two-lane stamp made
        // by create.
        assertEquals(VectorStamp.create(range(1, 1), 2), VectorStamp.concat(VectorStamp.create(range(1, 1), 1), VectorStamp.create(range(1, 1), 1)));
    }

    @Test
    void arithmeticOnVectorsFoldsEachLane() {
        StructuredGraph graph = graph();
        // Lanes add pairwise: 1+10, 2+20 and 3-3 give 11, 22 and 0, and create already returns the
        // folded constant.
        ValueNode sum = AddNode.create(ints(graph, 1, 2, 3), ints(graph, 10, 20, -3), NodeView.DEFAULT);
        assertEquals(lanes(11, 22, 0), sum.asConstant());
        // The stamp of the folded lane 2 is the exact range of its value, [0,0].
        assertEquals(range(0, 0), ((VectorStamp) sum.stamp(NodeView.DEFAULT)).getElementStamp(2));

        // A scalar shift amount applies to every lane: 1<<3 is 8 and -1<<3 is -8.
        ValueNode shifted = LeftShiftNode.create(ints(graph, 1, -1), ConstantNode.forInt(3, graph), NodeView.DEFAULT);
        assertEquals(lanes(8, -8), shifted.asConstant());

        // Narrowing from 32 to 8 bits keeps the low byte: 257 is 0x101, so it becomes 1, and -1
        // stays -1.
        ValueNode narrowed = NarrowNode.create(ints(graph, 257, -1), 32, 8, NodeView.DEFAULT);
        assertEquals(new VectorConstant(new Constant[]{JavaConstant.forByte((byte) 1), JavaConstant.forByte((byte) -1)}), narrowed.asConstant());
        assertEquals(IntegerStamp.create(8, -1, -1), ((VectorStamp) narrowed.stamp(NodeView.DEFAULT)).getElementStamp(1));

        // Lane stamps of unknown values combine through the lane operation.
        ParameterNode x = vector(graph, range(0, 10), range(-5, 5));
        // [0,10]+[0,10] gives [0,20] and [-5,5]+[-5,5] gives [-10,10], one lane at a time.
        Stamp added = new AddNode(x, x).stamp(NodeView.DEFAULT);
        assertEquals(new VectorStamp(new Stamp[]{range(0, 20), range(-10, 10)}), added);

        // One lane that does not fold (a division by zero) keeps the whole vector unfolded.
        VectorStamp stamp = (VectorStamp) x.stamp(NodeView.DEFAULT);
        assertNull(stamp.getOps().getDiv().foldConstant(lanes(4, 4), lanes(2, 0)));
        // With a nonzero divisor in every lane, the fold goes through: 4/2 is 2 and 4/4 is 1.
        assertEquals(lanes(2, 1), stamp.getOps().getDiv().foldConstant(lanes(4, 4), lanes(2, 4)));
    }

    @Test
    void broadcastOfAConstantFoldsToAUniformVector() {
        StructuredGraph graph = graph();
        // Broadcasting the constant 7 into three lanes becomes a constant vector under
        // canonicalization.
        ValueNode folded = canonicalize(graph, new VectorBroadcastNode(ConstantNode.forInt(7, graph), 3));
        assertEquals(lanes(7, 7, 7), folded.asConstant());
        // The folded vector's stamp is exact in every lane, [7,7] three times.
        assertEquals(VectorStamp.create(range(7, 7), 3), folded.stamp(NodeView.DEFAULT));
    }

    @Test
    void blendStampTakesTheSelectedLanes() {
        StructuredGraph graph = graph();
        ParameterNode x = vector(graph, range(0, 1), range(0, 1), range(0, 1));
        ParameterNode y = vector(graph, range(8, 9), range(8, 9), range(8, 9));
        // A select lane of 0 takes x, a lane of -1 takes y, and a lane that may be either gets the
        // meet of both, [0,1] with [8,9] giving [0,9].
        ParameterNode select = vector(graph, range(0, 0), range(-1, -1), range(-1, 0));
        ConcatNode blend = new ConcatNode(x, y, select);
        assertEquals("vector[i32 [0 - 1], i32 [8 - 9], i32 [0 - 9]]", blend.stamp(NodeView.DEFAULT).toString());

        // A select that is 0 in every lane picks every lane from x, so canonicalization replaces
        // the node with x itself.
        assertSame(x, canonicalize(graph, new ConcatNode(x, y, ints(graph, 0, 0, 0))));
    }
}

/*
 * Checks VectorFillNode.extractElement on a fill of the int constant 5. Asking for several lanes
 * yields a VectorBroadcastNode of the value with that length, and asking for one lane yields the
 * value node itself.
 */
package com.oracle.graal.enterprise.vectorintrinsic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.graalvm.collections.EconomicMap;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.options.OptionValues;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.vectorplugins.VectorBroadcastNode;
import com.oracle.graal.enterprise.vectorplugins.VectorStamp;

class VectorFillNodeTest {

    @Test
    void extractingSeveralLanesBroadcastsTheValueAndOneLaneIsTheValue() {
        OptionValues options = new OptionValues(EconomicMap.create());
        StructuredGraph graph = new StructuredGraph.Builder(options, DebugContext.forOptions(options)).build();
        ConstantNode value = ConstantNode.forInt(5, graph);
        VectorFillNode fill = graph.addWithoutUnique(new VectorFillNode(value));

        VectorBroadcastNode four = assertInstanceOf(VectorBroadcastNode.class, fill.extractElement(0, 4));
        assertSame(value, four.getValue());
        assertEquals(4, ((VectorStamp) four.stamp(NodeView.DEFAULT)).getLength());
        // Start index 2 gives the same node as index 0, since every lane of a fill is equal. A
        // second request for 4 lanes returns the very node made by the first.
        assertSame(four, fill.extractElement(2, 4));
        assertSame(value, fill.extractElement(3, 1));
    }
}

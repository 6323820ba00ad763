/*
 * Checks AddSubNode, which subtracts in even lanes and adds in odd lanes. Canonicalizing a graph
 * that returns the node over two constant vectors folds it to one VectorConstant. Its stamp over a
 * parameter of integer ranges is computed lane by lane.
 */
package com.oracle.graal.enterprise.vector2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.graalvm.collections.EconomicMap;
import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.vectorplugins.VectorConstant;
import com.oracle.graal.enterprise.vectorplugins.VectorStamp;

import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaConstant;

class AddSubNodeTest {

    /**
     * Wraps each int as a JavaConstant lane, keeping the order given.
     */
    private static JavaConstant[] ints(int... values) {
        JavaConstant[] lanes = new JavaConstant[values.length];
        for (int i = 0; i < values.length; i++) {
            lanes[i] = JavaConstant.forInt(values[i]);
        }
        return lanes;
    }

    @Test
    void evenLanesSubtractAndOddLanesAdd() {
        OptionValues options = new OptionValues(EconomicMap.create());
        StructuredGraph graph = new StructuredGraph.Builder(options, DebugContext.forOptions(options)).build();
        // Lane by lane: 1-10=-9, 2+20=22, 3-30=-27 and 4+40=44, the constant expected after
        // canonicalization.
        AddSubNode constants = graph.addWithoutUnique(new AddSubNode(graph.unique(VectorConstant.createNode(ints(1, 2, 3, 4))), graph.unique(VectorConstant.createNode(ints(10, 20, 30, 40)))));
        ReturnNode ret = graph.add(new ReturnNode(constants));
        graph.start().setNext(ret);
        CanonicalizerPhase.create().apply(graph, null);
        assertEquals(new VectorConstant((Constant[]) ints(-9, 22, -27, 44)), ret.result().asConstant());

        VectorStamp ranges = new VectorStamp(new Stamp[]{IntegerStamp.create(32, 0, 10), IntegerStamp.create(32, 0, 10)});
        ParameterNode x = graph.addWithoutUnique(new ParameterNode(0, StampPair.createSingle(ranges)));
        // With x as both inputs and each lane in [0, 10], lane 0 spans 0-10 to 10-0, that is [-10,
        // 10], and lane 1 spans 0+0 to 10+10, that is [0, 20]. The stamp does not use the fact
        // that both inputs are the same node.
        assertEquals(new VectorStamp(new Stamp[]{IntegerStamp.create(32, -10, 10), IntegerStamp.create(32, 0, 20)}), new AddSubNode(x, x).stamp(NodeView.DEFAULT));
    }
}

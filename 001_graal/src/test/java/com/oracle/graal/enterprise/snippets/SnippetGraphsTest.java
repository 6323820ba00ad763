/*
 * Checks that SnippetGraphs.hasShape stops following usages once they loop back on themselves. An
 * InductionPhi is used by two value phis of one loop begin, and each phi uses the other. With no
 * arithmetic among those usages hasShape is false. Adding an AddNode over one of the phis makes it
 * true.
 */
package com.oracle.graal.enterprise.snippets;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.LoopBeginNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.ValuePhiNode;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.options.OptionValues;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.au.LoopContext;

class SnippetGraphsTest {

    /**
     * The induction value feeds two phis that feed each other: that usage cycle holds no
     * arithmetic until an add uses one of the phis.
     */
    @Test
    void usageCycleEndsTheArithmeticSearch() {
        OptionValues options = new OptionValues(OptionValues.newOptionMap());
        StructuredGraph graph = new StructuredGraph.Builder(options, DebugContext.forOptions(options)).build();
        ValueNode shape = graph.addWithoutUnique(new LoopContext.InductionPhi(StampFactory.forInteger(32)));
        // The loop begin is not linked into control flow; it only serves as the phis' merge.
        LoopBeginNode merge = graph.add(new LoopBeginNode());
        ValuePhiNode first = graph.addWithoutUnique(new ValuePhiNode(StampFactory.forInteger(32), merge));
        ValuePhiNode second = graph.addWithoutUnique(new ValuePhiNode(StampFactory.forInteger(32), merge));
        // first takes shape and second; second takes first twice. So the usages of shape lead to
        // first, then second, then first again, with no other way out.
        first.addInput(shape);
        first.addInput(second);
        second.addInput(first);
        second.addInput(first);
        assertFalse(SnippetGraphs.hasShape(graph));

        // The add uses second, which is reachable from shape through first, so the search now
        // finds arithmetic.
        graph.addOrUnique(new AddNode(second, ConstantNode.forInt(1, graph)));
        assertTrue(SnippetGraphs.hasShape(graph));
    }
}

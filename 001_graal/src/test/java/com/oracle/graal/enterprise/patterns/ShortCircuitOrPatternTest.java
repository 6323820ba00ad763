/*
 * Checks that ShortCircuitOrPattern matches an or of two integer comparisons only when their
 * operands are floating values, giving a match for a constant bound and null for a value read from
 * memory. Each test gets a fresh graph with one int parameter x, and or(y) builds x < y || x == 7
 * over it.
 */
package com.oracle.graal.enterprise.patterns;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.LogicNode;
import org.graalvm.compiler.nodes.NamedLocationIdentity;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ShortCircuitOrNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.IntegerEqualsNode;
import org.graalvm.compiler.nodes.calc.IntegerLessThanNode;
import org.graalvm.compiler.nodes.memory.OnHeapMemoryAccess.BarrierType;
import org.graalvm.compiler.nodes.memory.ReadNode;
import org.graalvm.compiler.nodes.memory.address.OffsetAddressNode;
import org.graalvm.compiler.options.OptionValues;
import org.junit.jupiter.api.Test;

import jdk.vm.ci.meta.JavaKind;

class ShortCircuitOrPatternTest {
    final StructuredGraph graph;
    final ValueNode x;

    ShortCircuitOrPatternTest() {
        OptionValues options = new OptionValues(OptionValues.newOptionMap());
        graph = new StructuredGraph.Builder(options, DebugContext.forOptions(options)).build();
        x = graph.addWithoutUnique(new ParameterNode(0, StampPair.createSingle(StampFactory.forInteger(32))));
    }

    /**
     * Nodes are added without uniquing, so every call makes new comparisons even for equal inputs;
     * neither condition is negated and the or gets probability 0.5.
     */
    ShortCircuitOrNode or(ValueNode y) {
        LogicNode less = graph.addWithoutUnique(new IntegerLessThanNode(x, y));
        LogicNode equal = graph.addWithoutUnique(new IntegerEqualsNode(x, ConstantNode.forInt(7, graph)));
        return graph.addWithoutUnique(new ShortCircuitOrNode(less, false, equal, false, 0.5));
    }

    @Test
    void onlyConditionsOverFloatingValuesMatch() {
        ShortCircuitOrPattern pattern = new ShortCircuitOrPattern();
        // With the constant 3 as bound both comparisons use only floating values, so
        // matchComponent gives a match.
        assertNotNull(pattern.matchComponent(or(ConstantNode.forInt(3, graph)), null));
        ValueNode array = graph.addWithoutUnique(new ParameterNode(1, StampPair.createSingle(StampFactory.objectNonNull())));
        // The read is a fixed node, added with add rather than without uniquing; it loads an int
        // array element of the second parameter.
        ValueNode read = graph.add(new ReadNode(graph.add(new OffsetAddressNode(array, ConstantNode.forLong(16, graph))), NamedLocationIdentity.getArrayLocation(JavaKind.Int),
                        StampFactory.forInteger(32), BarrierType.ARRAY));
        // With the read as bound the comparison depends on a fixed node, and the pattern must give
        // null.
        assertNull(pattern.matchComponent(or(read), null));
    }
}

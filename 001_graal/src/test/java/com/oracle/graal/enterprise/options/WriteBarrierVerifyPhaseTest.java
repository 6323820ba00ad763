package com.oracle.graal.enterprise.options;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.FixedGuardNode;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.IsNullNode;
import org.graalvm.compiler.nodes.gc.CardTableBarrierSet;
import org.graalvm.compiler.nodes.gc.WriteBarrier;
import org.graalvm.compiler.nodes.memory.OnHeapMemoryAccess.BarrierType;
import org.graalvm.compiler.nodes.memory.WriteNode;
import org.graalvm.compiler.nodes.memory.address.AddressNode;
import org.graalvm.compiler.nodes.memory.address.OffsetAddressNode;
import org.graalvm.compiler.nodes.spi.PlatformConfigurationProvider;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.tiers.MidTierContext;
import org.graalvm.compiler.phases.util.Providers;
import org.graalvm.word.LocationIdentity;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.memory.GroupedWriteNode;
import com.oracle.graal.enterprise.memory.WriteGroupNode;

/**
 * A reference store without a barrier of its own must be covered by an earlier barrier for the
 * same object, with no deoptimization point in between; a grouped store by a barrier after its
 * group.
 */
class WriteBarrierVerifyPhaseTest {
    private final OptionValues options = new OptionValues(OptionValues.newOptionMap());
    private final StructuredGraph graph = new StructuredGraph.Builder(options, DebugContext.forOptions(options)).build();
    private final ValueNode object = graph.addWithoutUnique(new ParameterNode(0, StampPair.createSingle(StampFactory.object())));
    private final AddressNode address = graph.addOrUnique(new OffsetAddressNode(object, ConstantNode.forLong(16, graph)));
    private FixedWithNextNode last = graph.start();

    private <T extends FixedWithNextNode> T append(T node) {
        last.setNext(graph.add(node));
        last = node;
        return node;
    }

    private void verify() {
        last.setNext(graph.add(new ReturnNode(null)));
        Providers providers = new Providers(null, null, null, null, null, null, null, null, new PlatformConfigurationProvider(new CardTableBarrierSet()), null, null);
        new WriteBarrierVerifyPhase().apply(graph, new MidTierContext(providers, null, null, null));
    }

    @Test
    void storeCoveredByEarlierBarrierPasses() {
        append(new WriteBarrier(address));
        append(new WriteNode(address, LocationIdentity.any(), object, BarrierType.FIELD));
        verify();
    }

    @Test
    void deoptimizationBetweenBarrierAndStoreFails() {
        append(new WriteBarrier(address));
        append(new FixedGuardNode(graph.addOrUnique(new IsNullNode(object)), null, null, null, true));
        append(new WriteNode(address, LocationIdentity.any(), object, BarrierType.FIELD));
        assertThrows(AssertionError.class, this::verify);
    }

    @Test
    void groupedStoreNeedsBarrierAfterItsGroup() {
        WriteGroupNode group = graph.add(new WriteGroupNode());
        append(new GroupedWriteNode(address, LocationIdentity.any(), object, BarrierType.FIELD, group));
        last.setNext(group);
        last = group;
        assertThrows(AssertionError.class, this::verify);
        ReturnNode end = (ReturnNode) group.next();
        group.setNext(null);
        end.safeDelete();
        append(new WriteBarrier(address));
        verify();
    }
}

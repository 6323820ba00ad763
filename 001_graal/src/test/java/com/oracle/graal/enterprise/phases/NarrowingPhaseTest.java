/*
 * Runs NarrowingPhase as found inside the enterprise mid tier, with the providers of the started
 * AMD64 backend, on graphs where a VectorStoreNode takes a value computed from two byte
 * parameters. The phase hands each narrowing target a visitor. The store asks it to narrow the
 * graph, and if its value is a GraphValue it visits that value and swaps in what the visit
 * returns. Each test then reads what the store holds after start to see whether the arithmetic was
 * narrowed to bytes, kept wide, or left untouched.
 */
package com.oracle.graal.enterprise.phases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.graalvm.collections.EconomicMap;
import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.hotspot.CompilerLauncher;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.LoopBeginNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.nodes.calc.MulNode;
import org.graalvm.compiler.nodes.calc.NarrowNode;
import org.graalvm.compiler.nodes.calc.SignExtendNode;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.tiers.MidTierContext;
import org.graalvm.compiler.phases.util.Providers;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.hotspot.HostStart;
import com.oracle.graal.enterprise.induction.ProxyValue;
import com.oracle.graal.enterprise.loops.EnterpriseMidTier;
import com.oracle.graal.enterprise.nodes.NarrowingTarget;
import com.oracle.graal.enterprise.vectorintrinsic.VectorFillNode;
import com.oracle.graal.enterprise.vectornodes.GraphValue;
import com.oracle.graal.enterprise.vectornodes.Transformable;
import com.oracle.graal.vector.nodes.type.VectorValueStamp;

/**
 * Narrowing run as the mid tier runs it, with the lowerer of the started AMD64 backend. No node of
 * the project is a narrowing target yet, so a vector store that narrows its lane graph stands in for
 * the vectorizer's.
 */
class NarrowingPhaseTest {

    /** Stores a vector value: narrows the graph its lanes are computed in and takes the replacement. */
    @NodeInfo(cycles = NodeCycles.CYCLES_0, size = NodeSize.SIZE_0)
    static final class VectorStoreNode extends FixedWithNextNode implements NarrowingTarget {
        static final NodeClass<VectorStoreNode> TYPE = NodeClass.create(VectorStoreNode.class);
        @Input ValueNode value;

        VectorStoreNode(ValueNode value) {
            super(TYPE, StampFactory.forVoid());
            this.value = value;
        }

        @Override
        public void accept(Transformable.Visitor context) {
            // The whole graph is narrowed first; only then is a GraphValue input visited.
            context.narrowGraph(graph());
            if (value instanceof GraphValue) {
                ValueNode replacement = context.visit((GraphValue) value, this).asNode();
                // Usages are switched before the field is reassigned, so this node moves from the
                // old value's usages to the replacement's.
                updateUsages(value, replacement);
                value = replacement;
            }
        }
    }

    /** The providers of the started AMD64 backend: its lowerer hands out the AMD64 cost model, which has no byte multiply. */
    static final Providers PROVIDERS = CompilerLauncher.start(CompilerLauncher.target("amd64"), HostStart.OPTIONS).getProviders();

    private final StructuredGraph graph;
    private final ParameterNode a;
    private final ParameterNode b;

    NarrowingPhaseTest() {
        // An empty option map, so every option keeps its default.
        OptionValues options = new OptionValues(EconomicMap.create());
        graph = new StructuredGraph.Builder(options, DebugContext.forOptions(options)).build();
        // Both parameters are 8-bit integers; widened sign-extends them to 32 bits as Java
        // arithmetic does.
        a = graph.addWithoutUnique(new ParameterNode(0, StampPair.createSingle(StampFactory.forInteger(8))));
        b = graph.addWithoutUnique(new ParameterNode(1, StampPair.createSingle(StampFactory.forInteger(8))));
    }

    /** Stores {@code (byte) (a op b)} as Java computes it: on sign-extended ints, then narrowed; gives the op. */
    private ValueNode byteResult(ValueNode op) {
        // Adds the op together with inputs not yet in the graph, such as the sign extensions from
        // widened; an equal node already in the graph may come back instead.
        ValueNode added = graph.addOrUniqueWithInputs(op);
        // The store, given the result narrowed back to 8 bits, becomes the only fixed node after
        // start, where stored reads it.
        graph.start().setNext(graph.add(new VectorStoreNode(graph.addOrUnique(new NarrowNode(added, 8)))));
        return added;
    }

    private ValueNode widened(ValueNode value) {
        // Left out of the graph; byteResult adds it along with the op.
        return new SignExtendNode(value, 32);
    }

    /** Runs the NarrowingPhase the mid tier holds. */
    private void narrow() {
        // previous() on the iterator findPhase returns yields the phase, which runs alone with the
        // backend's providers.
        new EnterpriseMidTier(graph.getOptions()).findPhase(NarrowingPhase.class, true).previous().apply(graph, new MidTierContext(PROVIDERS, null, null, null));
    }

    private ValueNode stored() {
        // Only the store linked after start is read; the extra store in the shared test is not in
        // control flow.
        return ((VectorStoreNode) graph.start().next()).value;
    }

    @Test
    void addOfSignExtendedBytesIsNarrowedToBytes() {
        byteResult(new AddNode(widened(a), widened(b)));
        narrow();
        AddNode add = assertInstanceOf(AddNode.class, stored());
        // 8 bits on the bytes themselves: both sign extensions and the narrow are gone.
        assertEquals(8, ((IntegerStamp) add.stamp(NodeView.DEFAULT)).getBits());
        assertSame(a, add.getX());
        assertSame(b, add.getY());
        assertEquals(0, graph.getNodes().filter(NarrowNode.class).count());
        assertEquals(0, graph.getNodes().filter(SignExtendNode.class).count());
    }

    @Test
    void arithmeticTheTargetCannotDoNarrowStaysWide() {
        ValueNode mul = byteResult(new MulNode(widened(a), widened(b)));
        narrow();
        NarrowNode narrow = assertInstanceOf(NarrowNode.class, stored());
        // The multiply is still the node under the narrow, at 32 bits, because the target cannot
        // multiply bytes.
        assertSame(mul, narrow.getValue());
        assertEquals(32, ((IntegerStamp) narrow.getValue().stamp(NodeView.DEFAULT)).getBits());
    }

    @Test
    void sharedArithmeticIsNotChangedInPlace() {
        ValueNode add = byteResult(new AddNode(widened(a), widened(b)));
        // A second store uses the wide add directly, so narrowing the add in place would change
        // that store's value as well.
        graph.addWithoutUnique(new VectorStoreNode(add));
        narrow();
        assertEquals(32, ((IntegerStamp) add.stamp(NodeView.DEFAULT)).getBits());
        // The wide add is kept, and the first store still narrows it.
        assertSame(add, assertInstanceOf(NarrowNode.class, stored()).getValue());
    }

    @Test
    void loopVectorPhiIsItsOwnReplacementWhileItsInputsAreVisited() {
        LoopBeginNode loop = graph.add(new LoopBeginNode());
        VectorFillNode fill = graph.addOrUnique(new VectorFillNode(a));
        // A vector phi of the loop over the byte stamp of a.
        ProxyValue phi = graph.addWithoutUnique(new ProxyValue(new VectorValueStamp(a.stamp(NodeView.DEFAULT)), loop));
        phi.addInput(fill);
        // Its back-edge input is the phi itself, so visiting its inputs comes back to the phi
        // before any replacement for it exists.
        phi.addInput(phi);
        graph.start().setNext(graph.add(new VectorStoreNode(phi)));
        narrow();
        assertSame(phi, stored());
        assertSame(fill, phi.valueAt(0));
        assertSame(phi, phi.valueAt(1));
        // Nothing the phase kept alive while visiting is left in the graph.
        assertEquals(0, graph.getNodes().filter(NarrowingPhase.KeepAliveNode.class).count());
    }
}

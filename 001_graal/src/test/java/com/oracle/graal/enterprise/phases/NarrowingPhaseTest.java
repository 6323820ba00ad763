package com.oracle.graal.enterprise.phases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.graalvm.collections.EconomicMap;
import org.graalvm.compiler.core.common.calc.CanonicalCondition;
import org.graalvm.compiler.core.common.calc.FloatConvert;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable;
import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.ArithmeticOperation;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.LogicNode;
import org.graalvm.compiler.nodes.LoopBeginNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.nodes.calc.MulNode;
import org.graalvm.compiler.nodes.calc.NarrowNode;
import org.graalvm.compiler.nodes.calc.SignExtendNode;
import org.graalvm.compiler.nodes.spi.LoweringTool;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;
import org.graalvm.compiler.phases.tiers.MidTierContext;
import org.graalvm.compiler.phases.util.Providers;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.induction.ProxyValue;
import com.oracle.graal.enterprise.matching.Pattern;
import com.oracle.graal.enterprise.nodes.NarrowingTarget;
import com.oracle.graal.enterprise.vectorcore.VectorCostModel;
import com.oracle.graal.enterprise.vectorcore.VectorizingLoweringProvider;
import com.oracle.graal.enterprise.vectorintrinsic.VectorFillNode;
import com.oracle.graal.enterprise.vectornodes.GraphValue;
import com.oracle.graal.enterprise.vectornodes.Transformable;
import com.oracle.graal.vector.nodes.type.VectorValueStamp;

/**
 * Narrowing run as the mid and low tier run it. No node of the project is a narrowing target yet,
 * and no cost model is in the build yet, so a vector store that narrows its lane graph and a cost
 * model that supports everything but multiplies stand in for the vectorizer's.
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
            context.narrowGraph(graph());
            if (value instanceof GraphValue) {
                ValueNode replacement = context.visit((GraphValue) value, this).asNode();
                updateUsages(value, replacement);
                value = replacement;
            }
        }
    }

    static final VectorCostModel NO_MULTIPLY = new VectorCostModel(32) {
        // @formatter:off
        @Override public int getVectorLengthWithFactor(Stamp stamp, int factor) { return 32 / getElementSize(stamp) * factor; }
        @Override public int getVectorLength(Stamp stamp) { return 32 / getElementSize(stamp); }
        @Override public int getElementSizeForCount(Stamp stamp, int count) { return getElementSize(stamp) * count; }
        @Override public int getArithmeticOpCost(Stamp type, int count, ArithmeticOpTable.Op op) { return 1; }
        @Override public boolean isSupportedArithmetic(ArithmeticOperation op, Stamp type) { return !(op instanceof MulNode); }
        @Override public int getIntegerConvertCost(Stamp input, Stamp result, int count, ArithmeticOpTable.IntegerConvertOp<?> op) { return 1; }
        @Override public int getFloatConvertCost(Stamp input, Stamp result, int count, FloatConvert op) { return 1; }
        @Override public int getMemoryCost(Stamp type, int count) { return 1; }
        @Override public int getConditionCost(LogicNode tripCountRel, int elementCount) { return 1; }
        @Override public int getCompareCost(Stamp type, CanonicalCondition condition, int elementCount) { return 1; }
        @Override public int getPackCost(Stamp fromStamp, Stamp toStamp, int count) { return 1; }
        @Override public int getUnaryCost(Stamp stamp, int count) { return 1; }
        @Override public int getReduceCost(Stamp stamp, int count) { return 1; }
        @Override public int getRegisterCount() { return 16; }
        @Override public Pattern<?>[] getSupportedOps() { return new Pattern<?>[0]; }
        // @formatter:on
    };

    private final StructuredGraph graph;
    private final ParameterNode a;
    private final ParameterNode b;

    NarrowingPhaseTest() {
        OptionValues options = new OptionValues(EconomicMap.create());
        graph = new StructuredGraph.Builder(options, DebugContext.forOptions(options)).build();
        a = graph.addWithoutUnique(new ParameterNode(0, StampPair.createSingle(StampFactory.forInteger(8))));
        b = graph.addWithoutUnique(new ParameterNode(1, StampPair.createSingle(StampFactory.forInteger(8))));
    }

    /** Stores {@code (byte) (a op b)} as Java computes it: on sign-extended ints, then narrowed; gives the op. */
    private ValueNode byteResult(ValueNode op) {
        ValueNode added = graph.addOrUniqueWithInputs(op);
        graph.start().setNext(graph.add(new VectorStoreNode(graph.addOrUnique(new NarrowNode(added, 8)))));
        return added;
    }

    private ValueNode widened(ValueNode value) {
        return new SignExtendNode(value, 32);
    }

    private void narrow() {
        VectorizingLoweringProvider lowerer = new VectorizingLoweringProvider() {
            @Override
            public VectorCostModel getCostModel() {
                return NO_MULTIPLY;
            }

            @Override
            public void lower(Node n, LoweringTool tool) {
            }
        };
        Providers providers = new Providers(null, null, null, null, null, lowerer, null, null, null, null, null);
        new NarrowingPhase(CanonicalizerPhase.create()).apply(graph, new MidTierContext(providers, null, null, null));
    }

    private ValueNode stored() {
        return ((VectorStoreNode) graph.start().next()).value;
    }

    @Test
    void addOfSignExtendedBytesIsNarrowedToBytes() {
        byteResult(new AddNode(widened(a), widened(b)));
        narrow();
        AddNode add = assertInstanceOf(AddNode.class, stored());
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
        assertSame(mul, narrow.getValue());
        assertEquals(32, ((IntegerStamp) narrow.getValue().stamp(NodeView.DEFAULT)).getBits());
    }

    @Test
    void sharedArithmeticIsNotChangedInPlace() {
        ValueNode add = byteResult(new AddNode(widened(a), widened(b)));
        graph.addWithoutUnique(new VectorStoreNode(add));
        narrow();
        assertEquals(32, ((IntegerStamp) add.stamp(NodeView.DEFAULT)).getBits());
        assertSame(add, assertInstanceOf(NarrowNode.class, stored()).getValue());
    }

    @Test
    void loopVectorPhiIsItsOwnReplacementWhileItsInputsAreVisited() {
        LoopBeginNode loop = graph.add(new LoopBeginNode());
        VectorFillNode fill = graph.addOrUnique(new VectorFillNode(a));
        ProxyValue phi = graph.addWithoutUnique(new ProxyValue(new VectorValueStamp(a.stamp(NodeView.DEFAULT)), loop));
        phi.addInput(fill);
        phi.addInput(phi);
        graph.start().setNext(graph.add(new VectorStoreNode(phi)));
        narrow();
        assertSame(phi, stored());
        assertSame(fill, phi.valueAt(0));
        assertSame(phi, phi.valueAt(1));
        assertEquals(0, graph.getNodes().filter(NarrowingPhase.KeepAliveNode.class).count());
    }
}

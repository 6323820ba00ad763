package com.oracle.graal.enterprise.vectorplugins;

import static com.oracle.graal.enterprise.vectorplugins.VectorStampTest.canonicalize;
import static com.oracle.graal.enterprise.vectorplugins.VectorStampTest.graph;
import static com.oracle.graal.enterprise.vectorplugins.VectorStampTest.range;
import static com.oracle.graal.enterprise.vectorplugins.VectorStampTest.vector;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.graalvm.compiler.api.replacements.SnippetReflectionProvider;
import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.hotspot.meta.HotSpotSnippetReflectionProvider;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.PluginReplacementNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.NarrowNode;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugin;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugins;
import org.graalvm.compiler.core.common.type.Stamp;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.vectorintrinsic.VectorFillNode;
import com.oracle.graal.vector.nodes.type.Vector;

import jdk.vm.ci.hotspot.HotSpotConstantReflectionProvider;
import jdk.vm.ci.meta.Assumptions;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.runtime.JVMCI;

public class VectorPluginsTest {
    private static final MetaAccessProvider META = JVMCI.getRuntime().getHostJVMCIBackend().getMetaAccess();
    private static final HotSpotConstantReflectionProvider CONSTANTS = (HotSpotConstantReflectionProvider) JVMCI.getRuntime().getHostJVMCIBackend().getConstantReflection();

    private static final SnippetReflectionProvider SNIPPET_REFLECTION = new HotSpotSnippetReflectionProvider();
    public static final GeneratedPluginInjectionProvider INJECTION = new GeneratedPluginInjectionProvider() {
        @Override
        public <T> T getInjectedArgument(Class<T> type) {
            return type.cast(SNIPPET_REFLECTION);
        }
    };

    /** The plugins as the host registers them: every factory of the services file. */
    public static final InvocationPlugins PLUGINS = new InvocationPlugins();

    static {
        GeneratedPluginFactory.registerAll(PLUGINS, INJECTION);
    }

    /** A graph builder at one call: it keeps what the plugin pushes or defers. */
    public static final class Call implements GraphBuilderContext {
        public final StructuredGraph graph = graph();
        final boolean defer;
        JavaKind pushedKind;
        ValueNode pushed;
        PluginReplacementNode.ReplacementFunction deferred;

        public Call(boolean defer) {
            this.defer = defer;
        }

        public boolean invoke(Class<?> holder, String name, Class<?>[] parameters, ValueNode... args) throws NoSuchMethodException {
            ResolvedJavaMethod method = META.lookupJavaMethod(holder.getDeclaredMethod(name, parameters));
            return PLUGINS.lookupInvocation(method).execute(this, method, null, args);
        }

        public ValueNode kind(JavaKind kind) {
            return ConstantNode.forConstant(StampFactory.objectNonNull(), CONSTANTS.forObject(kind), META, graph);
        }

        public ValueNode parameter(Stamp stamp) {
            return graph.addWithoutUnique(new ParameterNode(0, StampPair.createSingle(stamp)));
        }

        @Override
        public StructuredGraph getGraph() {
            return graph;
        }

        @Override
        public MetaAccessProvider getMetaAccess() {
            return META;
        }

        @Override
        public <T extends ValueNode> T add(T value) {
            return graph.addOrUniqueWithInputs(value);
        }

        @Override
        public <T extends ValueNode> T addPush(JavaKind kind, T value) {
            pushedKind = kind;
            pushed = add(value);
            return value;
        }

        @Override
        public ResolvedJavaMethod getMethod() {
            return null;
        }

        @Override
        public int bci() {
            return 0;
        }

        @Override
        public StampPair getInvokeReturnStamp(Assumptions assumptions) {
            return null;
        }

        @Override
        public boolean canDeferPlugin(InvocationPlugin plugin) {
            return true;
        }

        @Override
        public boolean shouldDeferPlugin(InvocationPlugin plugin) {
            return defer;
        }

        @Override
        public void replacePlugin(InvocationPlugin plugin, ResolvedJavaMethod targetMethod, ValueNode[] args, PluginReplacementNode.ReplacementFunction function) {
            deferred = function;
        }
    }

    @Test
    void eachVectorIntrinsicCallBecomesItsNode() throws NoSuchMethodException {
        Call broadcast = new Call(false);
        ValueNode scalar = broadcast.parameter(StampFactory.forKind(JavaKind.Int));
        assertTrue(broadcast.invoke(VectorBroadcastNode.class, "broadcast", new Class<?>[]{JavaKind.class, int.class, int.class},
                        broadcast.kind(JavaKind.Byte), scalar, ConstantNode.forInt(4, broadcast.graph)));
        VectorBroadcastNode lanes = assertInstanceOf(VectorBroadcastNode.class, broadcast.pushed);
        assertSame(scalar, ((NarrowNode) lanes.getValue()).getValue());
        assertEquals(VectorStamp.create(IntegerStamp.create(8, -128, 127), 4), lanes.stamp(NodeView.DEFAULT));
        assertEquals(JavaKind.Object, broadcast.pushedKind);

        Call compare = new Call(false);
        ValueNode x = vector(compare.graph, range(0, 1), range(0, 1));
        ValueNode y = vector(compare.graph, range(1, 2), range(1, 2));
        assertTrue(compare.invoke(VectorEqualsNode.class, "cmp", new Class<?>[]{Vector.ByteVector.class, Vector.ByteVector.class}, x, y));
        VectorEqualsNode equals = assertInstanceOf(VectorEqualsNode.class, compare.pushed);
        assertSame(x, equals.getX());
        assertSame(y, equals.getY());

        Call bits = new Call(false);
        ValueNode bytes = vector(bits.graph, range(0, 1));
        assertTrue(bits.invoke(VectorBitsNode.class, "toBitMask", new Class<?>[]{Vector.ByteVector.class}, bytes));
        assertSame(bytes, assertInstanceOf(VectorBitsNode.class, bits.pushed).getValue());
        assertEquals(JavaKind.Long, bits.pushedKind);

        for (Class<?> type : new Class<?>[]{long.class, Object.class}) {
            Call fill = new Call(false);
            ValueNode value = fill.parameter(type == long.class ? StampFactory.forKind(JavaKind.Long) : StampFactory.object());
            assertTrue(fill.invoke(VectorFillNode.class, "fill", new Class<?>[]{type}, value));
            assertSame(value, assertInstanceOf(VectorFillNode.class, fill.pushed).getValue());
        }
    }

    @Test
    void aBroadcastOfAKindNotYetConstantIsDeferredAndBuiltOnRetry() throws NoSuchMethodException {
        Class<?>[] parameters = {JavaKind.class, int.class, int.class};
        Call later = new Call(false);
        ValueNode unknownKind = later.parameter(StampFactory.object());
        ValueNode scalar = later.parameter(StampFactory.forKind(JavaKind.Int));
        assertFalse(later.invoke(VectorBroadcastNode.class, "broadcast", parameters, unknownKind, scalar, ConstantNode.forInt(2, later.graph)));

        Call deferring = new Call(true);
        assertTrue(deferring.invoke(VectorBroadcastNode.class, "broadcast", parameters, unknownKind, scalar, ConstantNode.forInt(2, deferring.graph)));
        assertSame(BroadcastReplacementFunction.FUNCTION, deferring.deferred);

        NodeInputList<ValueNode> stillUnknown = new NodeInputList<>(null, new ValueNode[]{unknownKind, scalar, ConstantNode.forInt(2, deferring.graph)});
        assertFalse(deferring.deferred.replace(deferring, INJECTION, null, stillUnknown));
        NodeInputList<ValueNode> known = new NodeInputList<>(null, new ValueNode[]{deferring.kind(JavaKind.Short), scalar, ConstantNode.forInt(2, deferring.graph)});
        assertTrue(deferring.deferred.replace(deferring, INJECTION, null, known));
        assertEquals(VectorStamp.create(IntegerStamp.create(16, -32768, 32767), 2), deferring.pushed.stamp(NodeView.DEFAULT));
    }

    @Test
    void aSliceOfAConcatenationWithinItsLeftInputReadsTheLeftInput() {
        StructuredGraph graph = graph();
        ParameterNode x = vector(graph, range(0, 1), range(1, 2), range(2, 3), range(3, 4));
        ConcatNode2 concat = graph.unique(new ConcatNode2(x, vector(graph, range(10, 11), range(11, 12))));
        // The slice ends with the last lane of x.
        IntrinsicNode upper = assertInstanceOf(IntrinsicNode.class, canonicalize(graph, new IntrinsicNode(concat, 2, 2)));
        assertSame(x, upper.getValue());
        assertEquals(2, upper.getOffset());

        StructuredGraph whole = graph();
        ParameterNode left = vector(whole, range(0, 1), range(1, 2));
        assertSame(left, canonicalize(whole, new IntrinsicNode(whole.unique(new ConcatNode2(left, vector(whole, range(5, 6)))), 0, 2)));
    }
}

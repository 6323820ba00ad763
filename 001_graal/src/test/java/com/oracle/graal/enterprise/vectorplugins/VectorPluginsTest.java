/*
 * Drives the vector invocation plugins through CallGraphBuilder, applying each intrinsic method to
 * argument nodes and checking the node and kind it pushes. One test covers deferral: while the
 * kind argument is not constant, the plugin declines if the builder refuses deferral. If the
 * builder allows it, the plugin hands back a replacement function that succeeds once the kind is
 * known. The last test checks slice canonicalization over concatenations. The static plugins and
 * injection provider are shared by every test and by Deferring.
 */
package com.oracle.graal.enterprise.vectorplugins;

import static com.oracle.graal.enterprise.hotspot.CallGraphBuilder.method;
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
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.hotspot.CompilerLauncher;
import org.graalvm.compiler.hotspot.meta.HotSpotSnippetReflectionProvider;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.PluginReplacementNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.NarrowNode;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugin;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugins;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.hotspot.CallGraphBuilder;
import com.oracle.graal.enterprise.hotspot.HostStart;
import com.oracle.graal.enterprise.vectorintrinsic.VectorFillNode;
import com.oracle.graal.vector.nodes.type.Vector;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

public class VectorPluginsTest {
    private static final SnippetReflectionProvider SNIPPET_REFLECTION = new HotSpotSnippetReflectionProvider();
    /**
     * Every injected argument is answered with the snippet reflection provider; type.cast throws
     * ClassCastException for any type it does not implement.
     */
    static final GeneratedPluginInjectionProvider INJECTION = new GeneratedPluginInjectionProvider() {
        @Override
        public <T> T getInjectedArgument(Class<T> type) {
            return type.cast(SNIPPET_REFLECTION);
        }
    };

    /** The plugins as the start registers them. */
    static final InvocationPlugins PLUGINS = HostStart.plugins(CompilerLauncher.target("amd64").arch, HostStart.OPTIONS);

    /** A graph builder that can leave a call to be tried again later; it keeps the function it is handed. */
    static final class Deferring extends CallGraphBuilder {
        /**
         * The answer shouldDeferPlugin gives; canDeferPlugin always allows deferral.
         */
        final boolean defer;
        /**
         * Stays null until replacePlugin runs, so a non-null value shows a plugin chose to defer.
         */
        PluginReplacementNode.ReplacementFunction deferred;

        Deferring(boolean defer) {
            super(PLUGINS, null);
            this.defer = defer;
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
            // Only the function is kept; plugin, target and arguments are dropped, so a replay
            // supplies its own argument list.
            deferred = function;
        }
    }

    @Test
    void eachVectorIntrinsicCallBecomesItsNode() throws NoSuchMethodException {
        CallGraphBuilder broadcast = new CallGraphBuilder(PLUGINS, null);
        ValueNode scalar = broadcast.parameter(StampFactory.forKind(JavaKind.Int));
        // Arguments are the byte kind as a constant node, the int scalar and a lane count of 4;
        // apply reports whether a plugin handled the call.
        assertTrue(broadcast.apply(method(VectorBroadcastNode.class, "broadcast", JavaKind.class, int.class, int.class), broadcast.kind(JavaKind.Byte), scalar,
                        ConstantNode.forInt(4, broadcast.graph)));
        VectorBroadcastNode lanes = assertInstanceOf(VectorBroadcastNode.class, broadcast.pushed);
        // A byte kind narrows the int scalar first, so the broadcast value is a NarrowNode over
        // it, and the stamp is four lanes of [-128, 127].
        assertSame(scalar, ((NarrowNode) lanes.getValue()).getValue());
        assertEquals(VectorStamp.create(IntegerStamp.create(8, -128, 127), 4), lanes.stamp(NodeView.DEFAULT));
        // The vector result is pushed with kind Object, while toBitMask below pushes a long.
        assertEquals(JavaKind.Object, broadcast.pushedKind);

        CallGraphBuilder compare = new CallGraphBuilder(PLUGINS, null);
        ValueNode x = vector(compare.graph, range(0, 1), range(0, 1));
        ValueNode y = vector(compare.graph, range(1, 2), range(1, 2));
        assertTrue(compare.apply(method(VectorEqualsNode.class, "cmp", Vector.ByteVector.class, Vector.ByteVector.class), x, y));
        VectorEqualsNode equals = assertInstanceOf(VectorEqualsNode.class, compare.pushed);
        assertSame(x, equals.getX());
        assertSame(y, equals.getY());

        CallGraphBuilder bits = new CallGraphBuilder(PLUGINS, null);
        ValueNode bytes = vector(bits.graph, range(0, 1));
        assertTrue(bits.apply(method(VectorBitsNode.class, "toBitMask", Vector.ByteVector.class), bytes));
        assertSame(bytes, assertInstanceOf(VectorBitsNode.class, bits.pushed).getValue());
        assertEquals(JavaKind.Long, bits.pushedKind);

        // fill has a long overload and an Object overload; each wraps its argument unchanged in a
        // VectorFillNode.
        for (Class<?> type : new Class<?>[]{long.class, Object.class}) {
            CallGraphBuilder fill = new CallGraphBuilder(PLUGINS, null);
            ValueNode value = fill.parameter(type == long.class ? StampFactory.forKind(JavaKind.Long) : StampFactory.object());
            assertTrue(fill.apply(method(VectorFillNode.class, "fill", type), value));
            assertSame(value, assertInstanceOf(VectorFillNode.class, fill.pushed).getValue());
        }
    }

    @Test
    void aBroadcastOfAKindNotYetConstantIsDeferredAndBuiltOnRetry() throws NoSuchMethodException {
        Class<?>[] parameters = {JavaKind.class, int.class, int.class};
        Deferring later = new Deferring(false);
        ValueNode unknownKind = later.parameter(StampFactory.object());
        ValueNode scalar = later.parameter(StampFactory.forKind(JavaKind.Int));
        // With deferral refused, a kind held in a parameter is not constant, so the plugin
        // declines and apply returns false.
        assertFalse(later.apply(method(VectorBroadcastNode.class, "broadcast", parameters), unknownKind, scalar, ConstantNode.forInt(2, later.graph)));

        Deferring deferring = new Deferring(true);
        assertTrue(deferring.apply(method(VectorBroadcastNode.class, "broadcast", parameters), unknownKind, scalar, ConstantNode.forInt(2, deferring.graph)));
        // With deferral allowed the call counts as handled, and the function kept is the shared
        // BroadcastReplacementFunction.FUNCTION.
        assertSame(BroadcastReplacementFunction.FUNCTION, deferring.deferred);

        NodeInputList<ValueNode> stillUnknown = new NodeInputList<>(null, new ValueNode[]{unknownKind, scalar, ConstantNode.forInt(2, deferring.graph)});
        // Replaying while the kind is still a parameter fails again.
        assertFalse(deferring.deferred.replace(deferring, INJECTION, null, stillUnknown));
        NodeInputList<ValueNode> known = new NodeInputList<>(null, new ValueNode[]{deferring.kind(JavaKind.Short), scalar, ConstantNode.forInt(2, deferring.graph)});
        // Once the kind is the constant Short, the replay succeeds and pushes two lanes of
        // [-32768, 32767].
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
        // Lanes 2 and 3 of the concatenation are the last two of x's four, so the slice reads x
        // directly at offset 2.
        assertSame(x, upper.getValue());
        assertEquals(2, upper.getOffset());

        StructuredGraph whole = graph();
        ParameterNode left = vector(whole, range(0, 1), range(1, 2));
        // A slice covering exactly the two lanes of left from lane 0 canonicalizes to left itself
        // rather than to a slice.
        assertSame(left, canonicalize(whole, new IntrinsicNode(whole.unique(new ConcatNode2(left, vector(whole, range(5, 6)))), 0, 2)));
    }
}

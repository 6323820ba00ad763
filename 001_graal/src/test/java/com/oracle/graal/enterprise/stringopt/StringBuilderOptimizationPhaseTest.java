/*
 * Tests the enterprise StringBuilder optimization on graphs built call by call with
 * CallGraphBuilder and the started host backend's invocation plugins. optimize applies the phase
 * as the high tier holds it and then canonicalizes. foldedString replays the array writes left in
 * the graph onto a virtual array to recover the text of a folded result. The tests cover a
 * constant append chain, compact strings turned off through a proxied reflection provider, a null
 * constructor argument that keeps the constructor call, and non-constant appends that stay as
 * writes. The last test lowers the remaining nodes into runtime calls.
 */
package com.oracle.graal.enterprise.stringopt;

import static com.oracle.graal.enterprise.hotspot.CallGraphBuilder.method;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.lang.reflect.Proxy;

import org.graalvm.compiler.core.common.spi.MetaAccessExtensionProvider;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.hotspot.CompilerLauncher;
import org.graalvm.compiler.hotspot.HotSpotBackend;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.InvokeNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.extended.FixedValueAnchorNode;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugins;
import org.graalvm.compiler.nodes.java.MethodCallTargetNode;
import org.graalvm.compiler.nodes.java.NewArrayNode;
import org.graalvm.compiler.nodes.java.NewInstanceNode;
import org.graalvm.compiler.nodes.spi.Lowerable;
import org.graalvm.compiler.nodes.spi.VirtualizerTool;
import org.graalvm.compiler.nodes.virtual.AllocatedObjectNode;
import org.graalvm.compiler.nodes.virtual.CommitAllocationNode;
import org.graalvm.compiler.nodes.virtual.VirtualArrayNode;
import org.graalvm.compiler.nodes.virtual.VirtualInstanceNode;
import org.graalvm.compiler.nodes.virtual.VirtualObjectNode;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;
import org.graalvm.compiler.phases.tiers.HighTierContext;
import org.graalvm.compiler.phases.util.Providers;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.hotspot.CallGraphBuilder;
import com.oracle.graal.enterprise.hotspot.HostStart;
import com.oracle.graal.enterprise.loops.EnterpriseHighTier;
import com.oracle.graal.enterprise.stringopt.StringExpansion.ExpansionKind;

import jdk.vm.ci.meta.ConstantReflectionProvider;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.runtime.JVMCI;

class StringBuilderOptimizationPhaseTest {
    /**
     * The host JVMCI backend's meta access and constant reflection, shared by every test.
     */
    private static final MetaAccessProvider META = JVMCI.getRuntime().getHostJVMCIBackend().getMetaAccess();
    private static final ConstantReflectionProvider REFLECTION = JVMCI.getRuntime().getHostJVMCIBackend().getConstantReflection();

    /**
     * One backend is started for amd64 with HostStart's options, and its invocation plugins are
     * shared by all graphs.
     */
    private static final HotSpotBackend BACKEND = HostStart.backend(CompilerLauncher.target("amd64").arch, HostStart.OPTIONS);
    private static final InvocationPlugins PLUGINS = BACKEND.getProviders().getGraphBuilderPlugins().getInvocationPlugins();

    /** A builder of a graph, with the plugins as the start registers them. */
    private static CallGraphBuilder builder() throws ReflectiveOperationException {
        // Every graph is built for Object.hashCode as its method; the calls the tests add carry
        // their own targets.
        return new CallGraphBuilder(PLUGINS, method(Object.class, "hashCode"));
    }

    private static ValueNode newBuilder(CallGraphBuilder b) {
        // Allocates a StringBuilder with its contents filled.
        return b.add(new NewInstanceNode(META.lookupJavaType(StringBuilder.class), true));
    }

    private static StructuredGraph optimize(StructuredGraph graph, ConstantReflectionProvider reflection) {
        // Only meta access and the given reflection are set, so a test can swap in a different
        // reflection provider.
        Providers providers = new Providers(META, null, reflection, null, null, null, null, null, null, null, null);
        HighTierContext context = new HighTierContext(providers, null, null);
        // The phase the high tier holds, right after the inlining phase.
        new EnterpriseHighTier(graph.getOptions()).findPhase(StringBuilderOptimizationPhase.class, true).previous().apply(graph, context);
        // A canonicalizer run follows, so the assertions see the graph after simplification.
        CanonicalizerPhase.create().apply(graph, context);
        return graph;
    }

    /**
     * Reads the String a folded builder returns, with the array writes applied to a virtual array as
     * escape analysis applies them.
     */
    private static String foldedString(StructuredGraph graph, ConstantReflectionProvider reflection, boolean compactStrings) {
        // The first return must return an AllocatedObjectNode, whose commit holds the String's
        // fields.
        ValueNode result = graph.getNodes().filter(ReturnNode.class).first().result();
        assertTrue(result instanceof AllocatedObjectNode, "returns " + result);
        CommitAllocationNode commit = ((AllocatedObjectNode) result).getCommit();
        // The String is taken as the commit's first virtual object. Its field i then takes the
        // commit's value at index i, which holds only because its entries come first.
        VirtualInstanceNode string = (VirtualInstanceNode) commit.getVirtualObjects().get(0);
        Map<String, ValueNode> fields = new HashMap<>();
        for (int i = 0; i < string.entryCount(); i++) {
            fields.put(string.field(i).getName(), commit.getValues().get(i));
        }
        // The value field is an anchor over the NewArrayNode. The array's constant length sizes
        // both the virtual array and the byte buffer.
        NewArrayNode array = (NewArrayNode) ((FixedValueAnchorNode) fields.get("value")).getOriginalNode();
        VirtualArrayNode virtual = new VirtualArrayNode(array.elementType(), array.length().asJavaConstant().asInt());
        byte[] bytes = new byte[virtual.entryCount()];
        Map<Node, ValueNode> aliases = new HashMap<>();
        // Follows the fixed chain from the start until the first node that is not a
        // FixedWithNextNode.
        for (FixedNode n = graph.start(); n instanceof FixedWithNextNode; n = ((FixedWithNextNode) n).next()) {
            // Only writes into the String's array are replayed, in control order.
            if (n instanceof VirtualArrayWriteNode && ((VirtualArrayWriteNode) n).getArray() == array) {
                Node write = n;
                ((VirtualArrayWriteNode) n).virtualize(new VirtualizerTool() {
                    @Override
                    public MetaAccessProvider getMetaAccess() {
                        return META;
                    }

                    @Override
                    public ConstantReflectionProvider getConstantReflection() {
                        return reflection;
                    }

                    @Override
                    public MetaAccessExtensionProvider getMetaAccessExtensionProvider() {
                        return null;
                    }

                    @Override
                    public ValueNode getAlias(ValueNode value) {
                        // The real array maps to the virtual one. A value that an earlier write
                        // replaced maps to its replacement; any other value maps to itself.
                        return value == array ? virtual : aliases.getOrDefault(value, value);
                    }

                    @Override
                    public void setVirtualEntry(VirtualObjectNode object, int index, ValueNode value) {
                        // Every value written here is taken as a constant, and its low 8 bits are
                        // kept. For example, 'a' read as int 97 becomes byte 97.
                        bytes[index] = (byte) value.asJavaConstant().asInt();
                    }

                    @Override
                    public void replaceWith(ValueNode value) {
                        // A write that calls replaceWith is recorded as folded, and the assertion
                        // below needs that record.
                        aliases.put(write, value);
                    }
                });
                assertNotNull(aliases.get(write), "write not folded: " + n);
            }
        }
        // coder 0 is Latin-1, with one byte per char. For example, "a1c" is three bytes as Latin-1
        // but six bytes (a, 0, 1, 0, c, 0) as UTF-16LE.
        int coder = fields.get("coder").asJavaConstant().asInt();
        // With compact strings off the VM reads every value array as UTF16, whatever the coder.
        return new String(bytes, coder == 0 && compactStrings ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_16LE);
    }

    /** new StringBuilder().append(a).append(1).append('c').toString(), a being "a" or 'a'. */
    private static StructuredGraph appendChain(CallGraphBuilder b, boolean string) throws ReflectiveOperationException {
        // Each append returns the builder the next call uses, and toString's result is returned.
        ValueNode sb = newBuilder(b);
        b.call(method(StringBuilder.class, "<init>"), sb);
        // The first argument is either a String constant "a" or a char constant 'a'.
        ValueNode a = string ? ConstantNode.forConstant(REFLECTION.forString("a"), META, b.graph) : ConstantNode.forChar('a', b.graph);
        ValueNode s = b.call(method(StringBuilder.class, "append", string ? String.class : char.class), sb, a);
        s = b.call(method(StringBuilder.class, "append", int.class), s, ConstantNode.forInt(1, b.graph));
        s = b.call(method(StringBuilder.class, "append", char.class), s, ConstantNode.forChar('c', b.graph));
        return b.returning(b.call(method(StringBuilder.class, "toString"), s));
    }

    @Test
    void appendChainFoldsToConstantString() throws ReflectiveOperationException {
        // Every call is gone, and the result is the String "a1c" built from 'a', 1 and 'c'.
        StructuredGraph graph = optimize(appendChain(builder(), true), REFLECTION);
        assertTrue(graph.getNodes().filter(InvokeNode.class).isEmpty());
        assertEquals("a1c", foldedString(graph, REFLECTION, true));
    }

    @Test
    void compactStringsOffBuildsUtf16() throws ReflectiveOperationException {
        // Only chars and ints are appended: the VM's string constants are stored compact.
        // The VM's reflection, reading String.COMPACT_STRINGS as false as -XX:-CompactStrings does.
        ConstantReflectionProvider compactOff = (ConstantReflectionProvider) Proxy.newProxyInstance(ConstantReflectionProvider.class.getClassLoader(), new Class<?>[]{ConstantReflectionProvider.class},
                        (proxy, m, args) -> m.getName().equals("readFieldValue") && ((ResolvedJavaField) args[0]).getName().equals("COMPACT_STRINGS") ? JavaConstant.FALSE : m.invoke(REFLECTION, args));
        StructuredGraph graph = optimize(appendChain(builder(), false), compactOff);
        // With compactStrings false, foldedString decodes UTF-16LE whatever the coder field holds.
        assertEquals("a1c", foldedString(graph, compactOff, false));
    }

    @Test
    void nullArgumentKeepsConstructorCall() throws ReflectiveOperationException {
        CallGraphBuilder b = builder();
        ValueNode sb = newBuilder(b);
        ResolvedJavaMethod init = method(StringBuilder.class, "<init>", String.class);
        // The StringBuilder(String) constructor is called with a null argument.
        b.call(init, sb, ConstantNode.forConstant(JavaConstant.NULL_POINTER, META, b.graph));
        ValueNode s = b.call(method(StringBuilder.class, "append", char.class), sb, ConstantNode.forChar('c', b.graph));
        StructuredGraph graph = optimize(b.returning(b.call(method(StringBuilder.class, "toString"), s)), REFLECTION);
        // No commit is left: the builder was not folded into an allocated String.
        assertTrue(graph.getNodes().filter(CommitAllocationNode.class).isEmpty(), "folded to \"nullc\"");
        List<ResolvedJavaMethod> calls = new ArrayList<>();
        for (Node invoke : graph.getNodes().filter(InvokeNode.class)) {
            calls.add(((InvokeNode) invoke).getTargetMethod());
        }
        // Among the calls left, the constructor with the null argument is still there.
        assertTrue(calls.contains(init), "calls " + calls);
    }

    /** new StringBuilder().append(Integer.toString(42)).append(number).toString(), as the plugins make it. */
    private static StructuredGraph nonConstantAppends(CallGraphBuilder b, ValueNode number) throws ReflectiveOperationException {
        ValueNode sb = newBuilder(b);
        b.call(method(StringBuilder.class, "<init>"), sb);
        // Integer.toString(42) starts out as a call of its own.
        ValueNode text = b.call(method(Integer.class, "toString", int.class), ConstantNode.forInt(42, b.graph));
        ValueNode s = b.call(method(StringBuilder.class, "append", String.class), sb, text);
        s = b.call(method(StringBuilder.class, "append", int.class), s, number);
        return b.returning(b.call(method(StringBuilder.class, "toString"), s));
    }

    @Test
    void nonConstantAppendsKeepBuilding() throws ReflectiveOperationException {
        CallGraphBuilder b = builder();
        ValueNode number = b.parameter(StampFactory.forKind(JavaKind.Int));
        StructuredGraph graph = optimize(nonConstantAppends(b, number), REFLECTION);
        assertTrue(graph.getNodes().filter(InvokeNode.class).isEmpty(), "Integer.toString is absorbed as an int");
        List<ExpansionKind> written = new ArrayList<>();
        for (Node n : graph.getNodes().filter(VirtualArrayWriteNode.class)) {
            written.add(((VirtualArrayWriteNode) n).getKind());
        }
        // Two writes of kind Int, in graph node order: one for 42 and one for number.
        assertEquals(List.of(ExpansionKind.Int, ExpansionKind.Int), written);
        // The length is taken from number, which is not known until run time.
        StringLengthNode length = (StringLengthNode) graph.getNodes().filter(StringLengthNode.class).first();
        assertEquals(number, length.getInput());
        // An allocation is left, since the text depends on number.
        assertFalse(graph.getNodes().filter(AllocatedObjectNode.class).isEmpty());
    }

    @Test
    void loweringCallsTheRuntimeWrites() throws ReflectiveOperationException {
        CallGraphBuilder b = builder();
        ValueNode number = b.parameter(StampFactory.forKind(JavaKind.Int));
        StructuredGraph graph = nonConstantAppends(b, number);
        // The started backend's high tier optimizes the builder, and its lowering phase lowers the nodes left.
        HostStart.highTier(BACKEND, graph);
        // No lowerable node from the stringopt package survives the high tier.
        assertTrue(graph.getNodes().filter(n -> n instanceof Lowerable && n.getClass().getPackage() == StringLengthNode.class.getPackage()).isEmpty(), "string builder nodes left");
        List<String> calls = new ArrayList<>();
        // Follows the fixed chain from the start and records each call as its formatted name and
        // parameter types, followed by one argument.
        for (FixedNode n = graph.start(); n instanceof FixedWithNextNode; n = ((FixedWithNextNode) n).next()) {
            if (n instanceof InvokeNode) {
                MethodCallTargetNode target = (MethodCallTargetNode) ((InvokeNode) n).callTarget();
                // For a call with one argument that argument is shown, and otherwise the third.
                // For example, length(int) shows number, and write(byte[], int, int, int) shows
                // the value written.
                calls.add(target.targetMethod().format("%n(%P)") + target.arguments().get(target.arguments().size() == 1 ? 0 : 2));
            }
        }
        // The length of number is computed first, then 42 is written, then number.
        assertEquals(List.of("length(int)" + number, "write(byte[], int, int, int)" + ConstantNode.forInt(42, graph), "write(byte[], int, int, int)" + number), calls);
    }
}

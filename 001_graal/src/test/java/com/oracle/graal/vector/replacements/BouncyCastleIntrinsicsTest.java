/*
 * Checks that the crypto invocation plugins of AMD64 and AArch64 backends turn the Bouncy Castle
 * AES engines' block methods into memory kill nodes, and that the high tier lowers those nodes
 * through a hand-built snippet graph into AES round nodes. Those round nodes must then emit the
 * expected vector instructions. engineCall builds a caller graph through the plugins, and
 * snippet168 builds the snippet graph the replacements hand out. lowerBlocks runs both and checks
 * the state read, the write back and the round loop, while emitRounds with amd64Code or
 * aarch64Code turns the round nodes into assembly text. Further tests cover an engine whose block
 * method differs, which keeps its call, and plugins that are missing when a CPU feature or the
 * option is absent.
 */
package com.oracle.graal.vector.replacements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.tools.ToolProvider;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.AESLightEngine;
import org.graalvm.compiler.asm.aarch64.AArch64MacroAssembler;
import org.graalvm.compiler.asm.amd64.AMD64MacroAssembler;
import org.graalvm.compiler.core.common.LIRKind;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.gen.NodeLIRBuilder;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.hotspot.HotSpotBackend;
import org.graalvm.compiler.hotspot.HotSpotReplacementsImpl;
import org.graalvm.compiler.hotspot.aarch64.AArch64HotSpotMoveFactory;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;
import org.graalvm.compiler.lir.gen.LIRGenerationResult;
import org.graalvm.compiler.lir.gen.LIRGeneratorTool;
import org.graalvm.compiler.nodes.BeginNode;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.EndNode;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.InvokeNode;
import org.graalvm.compiler.nodes.LoopBeginNode;
import org.graalvm.compiler.nodes.LoopEndNode;
import org.graalvm.compiler.nodes.LoopExitNode;
import org.graalvm.compiler.nodes.NamedLocationIdentity;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.ValuePhiNode;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.nodes.calc.IntegerLessThanNode;
import org.graalvm.compiler.nodes.calc.SubNode;
import org.graalvm.compiler.nodes.calc.XorNode;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugins;
import org.graalvm.compiler.nodes.memory.ReadNode;
import org.graalvm.compiler.nodes.memory.WriteNode;
import org.graalvm.compiler.nodes.memory.address.IndexAddressNode;
import org.graalvm.compiler.nodes.memory.address.OffsetAddressNode;
import org.graalvm.compiler.nodes.spi.LIRLowerable;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.options.OptionsParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oracle.graal.enterprise.aarch64.AArch64LIRNodes;
import com.oracle.graal.enterprise.aarch643.AArch64KindTool;
import com.oracle.graal.enterprise.aarch643.AArch64LIRGenerator;
import com.oracle.graal.enterprise.amd64.AMD64AvxLIRGenerator;
import com.oracle.graal.enterprise.hotspot.CallGraphBuilder;
import com.oracle.graal.enterprise.hotspot.HostStart;
import com.oracle.graal.enterprise.simd.LIRArithmeticWrapper;
import com.oracle.graal.enterprise.simd.MoveFactoryWrapper;
import com.oracle.graal.enterprise.vector2.AesNodes;
import com.oracle.graal.enterprise.vectorplugins.VectorStamp;
import com.oracle.graal.vector.replacements.MemoryKillNodes.MemoryNodeMarker;

import jdk.vm.ci.aarch64.AArch64;
import jdk.vm.ci.aarch64.AArch64Kind;
import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.amd64.AMD64Kind;
import jdk.vm.ci.code.TargetDescription;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.Value;
import jdk.vm.ci.runtime.JVMCI;

/**
 * The crypto plugins as the backend factories register them, applied to the engines of the served
 * crypto library (bcprov 1.68, whose engine digests the intrinsics hold).
 */
class BouncyCastleIntrinsicsTest {
    /**
     * Host JVMCI metadata access, shared by every method, type and field lookup here.
     */
    static final MetaAccessProvider META = JVMCI.getRuntime().getHostJVMCIBackend().getMetaAccess();
    /**
     * Default options, under which the plugins are registered.
     */
    static final OptionValues OPTIONS = new OptionValues(OptionValues.newOptionMap());
    /**
     * An AMD64 with AES and AVX; the feature test below shows that dropping either one leaves no
     * plugin.
     */
    static final AMD64 AMD64_AES = new AMD64(EnumSet.of(AMD64.CPUFeature.SSE, AMD64.CPUFeature.SSE2, AMD64.CPUFeature.AES, AMD64.CPUFeature.AVX), EnumSet.noneOf(AMD64.Flag.class));
    /**
     * An AArch64 with ASIMD and AES; dropping ASIMD leaves no plugin.
     */
    static final AArch64 AARCH64_AES = new AArch64(EnumSet.of(AArch64.CPUFeature.FP, AArch64.CPUFeature.ASIMD, AArch64.CPUFeature.AES), EnumSet.noneOf(AArch64.Flag.class));

    static {
        // The host compiles methods of linked classes only; creating an engine links its class.
        new AESEngine();
        new AESLightEngine();
    }

    static ResolvedJavaMethod method(Class<?> holder, String name) {
        // The first declared method with that name, resolved through JVMCI; no match throws
        // NoSuchElementException from orElseThrow.
        return META.lookupJavaMethod(Arrays.stream(holder.getDeclaredMethods()).filter(m -> m.getName().equals(name)).findFirst().orElseThrow());
    }

    /** A method whose graph calls the engine's block method on its receiver and round keys. */
    static StructuredGraph engineCall(InvocationPlugins plugins, Class<?> engine, String blockMethod) {
        // The graph belongs to engineCall itself; both parameters are objects, the first used as
        // the receiver of the block call and the second as its argument.
        CallGraphBuilder b = new CallGraphBuilder(plugins, method(BouncyCastleIntrinsicsTest.class, "engineCall"));
        b.call(method(engine, blockMethod), b.parameter(StampFactory.object()), b.parameter(StampFactory.object()));
        return b.returning(null);
    }

    /**
     * The graph the graph builder makes of a 168 snippet with the registered plugins: the state
     * read from the engine, the first round, a loop of middle rounds over the round keys, the last
     * round, and the state written back.
     */
    static StructuredGraph snippet168(InvocationPlugins plugins, boolean encrypt) {
        // One builder serves both directions, and prefix picks the aesEncode or aesDecode versions
        // of Start, Step and Finish.
        String prefix = encrypt ? "aesEncode" : "aesDecode";
        CallGraphBuilder b = new CallGraphBuilder(plugins, method(BouncyCastleSnippets.class, encrypt ? "encryptBlock168" : "decryptBlock168"));
        StructuredGraph graph = b.graph;
        ValueNode receiver = b.parameter(StampFactory.object());
        // Parameters in order: the engine, the round count, the round keys, and the long offset
        // the state is read from and written to.
        ValueNode numRounds = b.parameter(StampFactory.forKind(JavaKind.Int));
        ValueNode roundKeys = b.parameter(StampFactory.object());
        ValueNode c0Offset = b.parameter(StampFactory.forKind(JavaKind.Long));
        ResolvedJavaMethod getRoundKey = method(BouncyCastleSnippets.class, "getRoundKey");
        ValueNode state = b.call(method(BouncyCastleSnippets.class, "getEngineState"), receiver, c0Offset);
        ValueNode zero = ConstantNode.forInt(0, graph);
        ValueNode one = ConstantNode.forInt(1, graph);
        // Encryption starts with key row 0 and ends with row numRounds; decryption walks the rows
        // the other way round.
        state = b.call(method(BouncyCastleSnippets.class, prefix + "Start"), b.call(getRoundKey, roundKeys, encrypt ? zero : numRounds), state);

        LoopBeginNode loop = graph.add(new LoopBeginNode());
        EndNode entry = graph.add(new EndNode());
        // The chain built so far ends in an end that enters the loop as its only forward end.
        b.last.setNext(entry);
        loop.addForwardEnd(entry);
        // round counts up from 1; roundState carries the state between iterations, starting from
        // the state after the first round.
        ValuePhiNode round = graph.addWithoutUnique(new ValuePhiNode(StampFactory.forKind(JavaKind.Int), loop));
        ValuePhiNode roundState = graph.addWithoutUnique(new ValuePhiNode(state.stamp(NodeView.DEFAULT), loop));
        round.addInput(one);
        roundState.addInput(state);
        BeginNode body = graph.add(new BeginNode());
        LoopExitNode exit = graph.add(new LoopExitNode(loop));
        // The body runs while round < numRounds, so with 10 rounds it handles rounds 1 to 9 and
        // the exit handles the last; the body is taken with probability 0.9.
        loop.setNext(graph.add(new IfNode(graph.addOrUnique(new IntegerLessThanNode(round, numRounds)), body, exit, 0.9)));
        b.last = body;
        // Decryption reads key row numRounds - round, which for 10 rounds walks rows 9 down to 1.
        ValueNode key = b.call(getRoundKey, roundKeys, encrypt ? round : graph.addOrUnique(new SubNode(numRounds, round)));
        roundState.addInput(b.call(method(BouncyCastleSnippets.class, prefix + "Step"), roundState, key));
        // The second phi inputs come from the loop end, after the forward end's inputs, so they
        // carry each iteration's results into the next.
        round.addInput(graph.addOrUnique(new AddNode(round, one)));
        b.last.setNext(graph.add(new LoopEndNode(loop)));

        // Code after the loop hangs off the exit and sees roundState as the last iteration left
        // it.
        b.last = exit;
        state = b.call(method(BouncyCastleSnippets.class, prefix + "Finish"), roundState, b.call(getRoundKey, roundKeys, encrypt ? numRounds : zero));
        // The finished state goes back to the same offset of the receiver it was read from.
        b.call(method(BouncyCastleSnippets.class, "setEngineState"), receiver, c0Offset, state);
        return b.returning(null);
    }

    /** The AES and xor nodes of the graph, in the order they were made. */
    static List<String> rounds(StructuredGraph graph) {
        List<String> rounds = new ArrayList<>();
        for (Node n : graph.getNodes()) {
            // Only node classes nested in those holders count; a top-level class has no enclosing
            // class and gives null.
            Class<?> holder = n.getClass().getEnclosingClass();
            if (holder == AesNodes.class || holder == AArch64LIRNodes.class || n instanceof XorNode) {
                rounds.add(n.getClass().getSimpleName());
            }
        }
        return rounds;
    }

    static int instanceFieldOffset(Class<?> engine, String name) {
        // Only fields the engine declares itself are searched, since false leaves out superclass
        // fields; the offset is what read and write addresses are compared with.
        return Arrays.stream(META.lookupJavaType(engine).getInstanceFields(false)).filter(f -> f.getName().equals(name)).mapToInt(ResolvedJavaField::getOffset).findFirst().orElseThrow();
    }

    /**
     * Turns each block method of the engine into its kill node through the backend's plugins, then
     * has the backend's high tier lower the node into the snippet registered with the backend's
     * replacements, and gives the AES rounds it became.
     */
    static void lowerBlocks(HotSpotBackend backend, Class<?> engine, BiConsumer<Boolean, StructuredGraph> check) {
        // The plugins come from the same backend whose high tier runs later, so graph building and
        // lowering use one set of providers.
        InvocationPlugins plugins = backend.getProviders().getGraphBuilderPlugins().getInvocationPlugins();
        // The first pass covers encryptBlock and the second decryptBlock.
        for (boolean encrypt : new boolean[]{true, false}) {
            StructuredGraph graph = engineCall(plugins, engine, encrypt ? "encryptBlock" : "decryptBlock");
            MemoryNodeMarker kill = (MemoryNodeMarker) graph.getNodes().filter(n -> n instanceof MemoryNodeMarker).first();
            // Encryption becomes a ValueStoreKill and decryption a ValueCopyKill, and no invoke is
            // left behind.
            assertEquals(encrypt ? MemoryKillNodes.ValueStoreKill.class : MemoryKillNodes.ValueCopyKill.class, kill.getClass());
            assertNull(graph.getNodes().filter(InvokeNode.class).first());

            ((HotSpotReplacementsImpl) backend.getProviders().getReplacements()).registerGraph(snippet168(plugins, encrypt));
            // The snippet graph is registered with the backend's replacements first, and the high
            // tier lowers the kill node into it.
            HostStart.highTier(backend, graph);

            // After lowering, no kill node is left.
            assertTrue(graph.getNodes().filter(n -> n instanceof MemoryNodeMarker).isEmpty());
            // The state is read from C0 of the receiver, and the last round is written back there.
            ReadNode stateRead = graph.getNodes().filter(ReadNode.class).filter(r -> r.getAddress() instanceof OffsetAddressNode &&
                            ((OffsetAddressNode) r.getAddress()).getBase() instanceof ParameterNode).filter(r -> ((OffsetAddressNode) r.getAddress()).getOffset().asJavaConstant().asLong() == instanceFieldOffset(engine, "C0")).first();
            // The state read is the one whose address is a constant offset from a parameter equal
            // to C0's offset, and it has to exist.
            assertNotNull(stateRead);
            WriteNode write = graph.getNodes().filter(WriteNode.class).first();
            // The write goes to the same address the state was read from.
            assertEquals(stateRead.getAddress(), write.getAddress());
            // The loop runs up to the engine's ROUNDS, over the rows of the round keys argument.
            ReadNode roundCount = (ReadNode) graph.getNodes().filter(IntegerLessThanNode.class).first().getY();
            assertEquals(instanceFieldOffset(engine, "ROUNDS"), ((OffsetAddressNode) roundCount.getAddress()).getOffset().asJavaConstant().asLong());
            for (IndexAddressNode row : graph.getNodes().filter(IndexAddressNode.class).filter(a -> a.getArrayKind() == JavaKind.Object)) {
                // Every object-array row address indexes parameter 1, the round keys.
                assertEquals(1, ((ParameterNode) row.getArray()).index());
            }
            List<String> rounds = rounds(graph);
            // The written value has the class of the last round node listed, so the write stores
            // the final round's result.
            assertEquals(rounds.get(rounds.size() - 1), write.value().getClass().getSimpleName());
            check.accept(encrypt, graph);
        }
    }

    /** Emits the LIR of the graph's AES nodes in the order they were made, each input they do not compute in a fresh 128-bit variable. */
    static void emitRounds(StructuredGraph graph, LIRGeneratorTool gen, LIRKind vector) {
        // Any node that has no operand yet gets a fresh variable of the vector kind, so inputs
        // that no round node computes still have a register.
        NodeLIRBuilder builder = new NodeLIRBuilder(graph, gen, null) {
            @Override
            public Value operand(Node node) {
                if (!hasOperand(node)) {
                    setResult((ValueNode) node, gen.newVariable(vector));
                }
                return super.operand(node);
            }
        };
        // Only round nodes are generated; xor and memory nodes are not emitted.
        for (Node n : graph.getNodes()) {
            if (n.getClass().getEnclosingClass() == AesNodes.class || n.getClass().getEnclosingClass() == AArch64LIRNodes.class) {
                ((LIRLowerable) n).generate(builder);
            }
        }
    }

    static List<String> amd64Code(StructuredGraph graph) {
        // A multiprocessor target with 16-byte stack alignment, a 4096-byte implicit null check
        // limit and inlined objects.
        TargetDescription target = new TargetDescription(AMD64_AES, true, 16, 4096, true);
        LIRGenerationResult result = new LIRGenerationResult(target);
        emitRounds(graph, new AMD64AvxLIRGenerator(null, null, result), LIRKind.value(AMD64Kind.V128_DWORD));
        AMD64MacroAssembler masm = new AMD64MacroAssembler(target);
        // The LIR goes straight into the assembler, whose instruction text is returned for
        // comparison.
        new CompilationResultBuilder(masm).emit(result.getLIR());
        return masm.getInstructions();
    }

    static List<String> aarch64Code(StructuredGraph graph) {
        TargetDescription target = new TargetDescription(AARCH64_AES, true, 16, 4096, true);
        LIRGenerationResult result = new LIRGenerationResult(target);
        // The generator gets an AArch64 kind tool plus wrapped arithmetic and move factories; the
        // arithmetic wrapper holds null.
        emitRounds(graph, new AArch64LIRGenerator(new AArch64KindTool(), new LIRArithmeticWrapper(null), new MoveFactoryWrapper(new AArch64HotSpotMoveFactory()), null, null, result),
                        LIRKind.value(AArch64Kind.V128_DWORD));
        AArch64MacroAssembler masm = new AArch64MacroAssembler(target);
        new CompilationResultBuilder(masm).emit(result.getLIR());
        return masm.getInstructions();
    }

    @Test
    void amd64PluginsTurnTheEngineBlocksIntoAesRounds() {
        lowerBlocks(HostStart.backend(AMD64_AES, OPTIONS), AESEngine.class, (encrypt, graph) -> {
            // Encryption shows the first round as a plain xor, then one AesEncRound in the loop
            // and one AesEncLast after it; decryption mirrors this with the Dec nodes.
            assertEquals(encrypt ? List.of("XorNode", "AesEncRound", "AesEncLast") : List.of("XorNode", "AesDecRound", "AesDecLast"), rounds(graph));
            // The loop's round and the last round both take the state the loop carries, as first source.
            String op = encrypt ? "vaesenc" : "vaesdec";
            // Each AVX instruction writes a third register, so neither source is overwritten.
            assertEquals(List.of(op + " xmm2, xmm1, xmm0", op + "last xmm4, xmm1, xmm3"), amd64Code(graph));
        });
    }

    @Test
    void aarch64PluginsTurnTheEngineBlocksIntoAesRounds() {
        lowerBlocks(HostStart.backend(AARCH64_AES, OPTIONS), AESLightEngine.class, (encrypt, graph) -> {
            // The AArch64 test uses the light engine; its rounds appear as binary and unary LIR
            // nodes, Alt variants when decrypting, and one xor.
            assertEquals(encrypt ? List.of("BinaryLIRNode", "UnaryLIRNode", "BinaryLIRNode", "XorNode") : List.of("BinaryLIRAltNode", "UnaryLIRAltNode", "BinaryLIRAltNode", "XorNode"), rounds(graph));
            // The first round, then the loop's mix columns feeding its round, each round on a copy of its state.
            String round = encrypt ? "aese" : "aesd";
            // aese and aesd write their result into their first operand, so each one is preceded
            // by a mov that copies the state it works on.
            assertEquals(List.of("mov v2.16b, v0.16b", round + " v2.16b, v1.16b", (encrypt ? "aesmc" : "aesimc") + " v4.16b, v3.16b", "mov v6.16b, v4.16b", round + " v6.16b, v5.16b"),
                            aarch64Code(graph));
        });
    }

    /** An engine of the same name whose block method differs from every version the digests list. */
    static Class<?> modifiedEngine(Path dir) throws Exception {
        // The source sits under the package's directory path, so the compiler's -d output lands
        // where a URL class loader looks for it.
        Path source = Files.createDirectories(dir.resolve("org/bouncycastle/crypto/engines")).resolve("AESEngine.java");
        // The class keeps the names ROUNDS and C0 that the checks look up, but its encryptBlock
        // has a one-line body.
        Files.writeString(source, "package org.bouncycastle.crypto.engines; public class AESEngine { private int ROUNDS; private int C0, C1, C2, C3; " +
                        "private void encryptBlock(int[][] KW) { C0 ^= KW[0][0]; } }");
        // A zero exit status from the system Java compiler means the source compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), source.toString()));
        // The loader's parent is null, so it does not search the application class path and the
        // name resolves to the freshly compiled class; true initializes it.
        return Class.forName("org.bouncycastle.crypto.engines.AESEngine", true, new URLClassLoader(new URL[]{dir.toUri().toURL()}, null));
    }

    @Test
    void aModifiedEngineKeepsItsCall(@TempDir Path dir) throws Exception {
        Class<?> modified = modifiedEngine(dir);
        assertNotEquals(AESEngine.class, modified);
        // The modified class is tried against both architectures' plugins.
        for (InvocationPlugins plugins : List.of(HostStart.plugins(AMD64_AES, OPTIONS), HostStart.plugins(AARCH64_AES, OPTIONS))) {
            StructuredGraph graph = engineCall(plugins, modified, "encryptBlock");
            // The plugin does not fire: the call stays an invoke of the modified method, with no
            // kill node or read in the graph.
            InvokeNode invoke = graph.getNodes().filter(InvokeNode.class).first();
            assertEquals(method(modified, "encryptBlock"), invoke.callTarget().targetMethod());
            assertEquals(List.of(), graph.getNodes().filter(n -> n instanceof MemoryNodeMarker || n instanceof ReadNode).snapshot());
        }
        // verifyEngine rejects the modified type and accepts the real engine, which is what
        // separates the two cases above.
        assertFalse(BouncyCastleIntrinsics.verifyEngine(META.lookupJavaType(modified), DebugContext.forOptions(OPTIONS)));
        assertTrue(BouncyCastleIntrinsics.verifyEngine(META.lookupJavaType(AESEngine.class), DebugContext.forOptions(OPTIONS)));
    }

    @Test
    void pluginsNeedTheCpuFeaturesAndTheOption() {
        ResolvedJavaMethod encryptBlock = method(AESEngine.class, "encryptBlock");
        // Each of these three targets lacks exactly one feature the plugins need.
        AMD64 noAes = new AMD64(EnumSet.of(AMD64.CPUFeature.SSE, AMD64.CPUFeature.SSE2, AMD64.CPUFeature.AVX), EnumSet.noneOf(AMD64.Flag.class));
        AMD64 noAvx = new AMD64(EnumSet.of(AMD64.CPUFeature.SSE, AMD64.CPUFeature.SSE2, AMD64.CPUFeature.AES), EnumSet.noneOf(AMD64.Flag.class));
        AArch64 noAsimd = new AArch64(EnumSet.of(AArch64.CPUFeature.FP, AArch64.CPUFeature.AES), EnumSet.noneOf(AArch64.Flag.class));
        // Turns the BouncyCastleIntrinsics option off by name.
        OptionValues off = OptionsParser.parseOptions(Map.of("BouncyCastleIntrinsics", "false"));
        // A missing feature or the disabled option leaves no plugin for encryptBlock, so
        // lookupInvocation gives null.
        assertNull(HostStart.plugins(noAes, OPTIONS).lookupInvocation(encryptBlock));
        assertNull(HostStart.plugins(noAvx, OPTIONS).lookupInvocation(encryptBlock));
        assertNull(HostStart.plugins(AMD64_AES, off).lookupInvocation(encryptBlock));
        assertNull(HostStart.plugins(noAsimd, OPTIONS).lookupInvocation(encryptBlock));
        assertNull(HostStart.plugins(AARCH64_AES, off).lookupInvocation(encryptBlock));

        // On a little-endian target packing the state is one 16-byte copy from C0 into the array.
        InvocationPlugins plugins = HostStart.plugins(AARCH64_AES, OPTIONS);
        // packBlock is called with an object receiver, an object argument and an int.
        CallGraphBuilder b = new CallGraphBuilder(plugins, method(BouncyCastleIntrinsicsTest.class, "engineCall"));
        b.call(method(AESEngine.class, "packBlock"), b.parameter(StampFactory.object()), b.parameter(StampFactory.object()), b.parameter(StampFactory.forKind(JavaKind.Int)));
        ReadNode state = b.graph.getNodes().filter(ReadNode.class).first();
        assertEquals(instanceFieldOffset(AESEngine.class, "C0"), ((OffsetAddressNode) state.getAddress()).getOffset().asJavaConstant().asLong());
        // The read loads four ints at once, as one vector.
        assertEquals(VectorStamp.create(StampFactory.forKind(JavaKind.Int), 4), state.stamp(NodeView.DEFAULT));
        WriteNode write = b.graph.getNodes().filter(WriteNode.class).first();
        // That same vector is written unchanged into byte-array memory.
        assertEquals(state, write.value());
        assertEquals(NamedLocationIdentity.getArrayLocation(JavaKind.Byte), write.getLocationIdentity());
    }
}

/*
 * Tests raw memory copy intrinsics from a copyRawMemory call down to machine instructions. emit
 * generates a RawMemoryCopyIntrinsicNode's LIR through a minimal NodeLIRBuilderTool that gives
 * each node its own 64-bit variable. It then assembles the LIR and returns the recorded
 * instruction text. The first test turns the call into the node through the invocation plugins and
 * checks the AMD64 string-move listings. The second checks the AArch64 copy loops. The third
 * checks that a zero-length RawMemoryCopyNode folds away and that the others lower to a foreign
 * call only after frame state assignment.
 */
package com.oracle.graal.enterprise.intrinsics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.graalvm.compiler.asm.amd64.AMD64MacroAssembler;
import org.graalvm.compiler.core.common.LIRKind;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.hotspot.CompilerLauncher;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;
import org.graalvm.compiler.lir.gen.LIRGenerationResult;
import org.graalvm.compiler.lir.gen.LIRGeneratorTool;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.GetObjectAddressNode;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.NamedLocationIdentity;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.ConditionalNode;
import org.graalvm.compiler.nodes.extended.ForeignCallNode;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugins;
import org.graalvm.compiler.nodes.memory.address.OffsetAddressNode;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;
import org.graalvm.compiler.word.Word;
import org.graalvm.word.LocationIdentity;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.amd64.AMD64AvxLIRGenerator;
import com.oracle.graal.enterprise.hotspot.CallGraphBuilder;
import com.oracle.graal.enterprise.hotspot.HostStart;

import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.amd64.AMD64Kind;
import jdk.vm.ci.code.TargetDescription;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.Value;

class RawMemoryCopyTest {
    /**
     * Built once for the host's amd64 architecture and shared by every test.
     */
    private static final InvocationPlugins PLUGINS = HostStart.plugins(CompilerLauncher.target("amd64").arch, HostStart.OPTIONS);

    /** Emits the node's LIR on AMD64 and gives the instructions the assembler recorded. */
    private static List<String> emit(RawMemoryCopyIntrinsicNode copy) {
        // Only SSE2, although the AVX LIR generator is used below; the listings contain only
        // general-purpose and string instructions.
        TargetDescription target = new TargetDescription(new AMD64(EnumSet.of(AMD64.CPUFeature.SSE2), EnumSet.noneOf(AMD64.Flag.class)), true, 16, 4096, true);
        LIRGenerationResult res = new LIRGenerationResult(target);
        AMD64AvxLIRGenerator gen = new AMD64AvxLIRGenerator(null, null, res);
        Map<Node, Value> operands = new HashMap<>();
        copy.generate(new NodeLIRBuilderTool() {
            @Override
            public Value operand(Node node) {
                // A node gets a new QWORD variable the first time it is asked for and the same one
                // afterwards. That is why source, destination and length appear as distinct
                // registers (rax, rdx, rbx) in the listings.
                return operands.computeIfAbsent(node, n -> gen.newVariable(LIRKind.value(AMD64Kind.QWORD)));
            }

            @Override
            public boolean hasOperand(Node node) {
                return operands.containsKey(node);
            }

            @Override
            public Value setResult(ValueNode x, Value operand) {
                // Map.put returns the operand previously recorded for the node, or null.
                return operands.put(x, operand);
            }

            @Override
            public LIRGeneratorTool getLIRGeneratorTool() {
                return gen;
            }

            @Override
            public void emitIf(IfNode i) {
            }

            @Override
            public void visitReturn(ReturnNode i) {
            }

            @Override
            public void emitConditional(ConditionalNode i) {
            }
        });
        AMD64MacroAssembler masm = new AMD64MacroAssembler(target);
        // The builder emits the generated LIR into the macro assembler, whose recorded
        // instructions are returned as text.
        new CompilationResultBuilder(masm).emit(res.getLIR());
        return masm.getInstructions();
    }

    @Test
    void aCopyCallBecomesTheCopyNodeWhichEmitsAStringMove() throws NoSuchMethodException {
        // The parameter types of copyRawMemory: an element kind, a boolean, then source,
        // destination and length words.
        Class<?>[] parameters = {JavaKind.class, boolean.class, Word.class, Word.class, Word.class};
        CallGraphBuilder call = new CallGraphBuilder(PLUGINS, null);
        ValueNode src = call.parameter(StampFactory.forKind(JavaKind.Long));
        ValueNode dst = call.parameter(StampFactory.forKind(JavaKind.Long));
        ValueNode length = call.parameter(StampFactory.forKind(JavaKind.Long));
        // apply returns true when a plugin handled the call. Here the kind is a constant Int and
        // the boolean is false.
        assertTrue(call.apply(CallGraphBuilder.method(RawMemoryCopyIntrinsicNode.class, "copyRawMemory", parameters), call.kind(JavaKind.Int), ConstantNode.forBoolean(false, call.graph), src, dst, length));
        // The plugin must have placed exactly this node kind in the graph; first() takes it.
        RawMemoryCopyIntrinsicNode copy = call.graph.getNodes().filter(RawMemoryCopyIntrinsicNode.class).first();

        // The ranges may overlap: a destination above the source is copied from the last element down.
        assertEquals(List.of("mov rsi, rax", "mov rdi, rdx", "mov rcx, rbx", "cmpq rdi, rsi", "jbe L0", "leaq rsi, [rsi+rcx*4-4]", "leaq rdi, [rdi+rcx*4-4]", "std", "rep movsd", "cld",
                        "jmp L1", "L0:", "rep movsd", "L1:"), emit(copy));
        // With Char and the boolean true there is no direction check: only a forward copy in
        // 2-byte moves.
        assertEquals(List.of("mov rsi, rax", "mov rdi, rdx", "mov rcx, rbx", "rep movsw"), emit(new RawMemoryCopyIntrinsicNode(JavaKind.Char, true, src, dst, length)));
    }

    @Test
    void onAArch64TheCopyIsALoopOverTheElementsBackwardWhenTheDestinationLiesAboveTheSource() {
        StructuredGraph graph = new StructuredGraph.Builder(HostStart.OPTIONS, DebugContext.forOptions(HostStart.OPTIONS)).build();
        ValueNode[] words = new ValueNode[3];
        for (int i = 0; i < words.length; i++) {
            // Three long parameters, used as source, destination and element count.
            words[i] = graph.addWithoutUnique(new ParameterNode(i, StampPair.createSingle(StampFactory.forKind(JavaKind.Long))));
        }
        // The boolean is false, as in the AMD64 case that emitted the direction check.
        RawMemoryCopyIntrinsicNode copy = graph.add(new RawMemoryCopyIntrinsicNode(JavaKind.Int, false, words[0], words[1], words[2]));
        graph.start().setNext(copy);
        copy.setNext(graph.add(new ReturnNode(null)));
        // The source x1, destination x3 and count x5 are copied into x0, x2 and x4, which the loops advance.
        assertEquals(List.of("mov x0, x1", "mov x2, x3", "mov x4, x5", "cbz x4, L0", "cmp x2, x0", "b.ls L1", "add x0, x0, x4, lsl #2", "add x2, x2, x4, lsl #2", "L2:",
                        "ldr w6, [x0, #-4]!", "str w6, [x2, #-4]!", "subs x4, x4, #1", "b.ne L2", "b L0", "L1:", "L3:", "ldr w6, [x0], #4", "str w6, [x2], #4", "subs x4, x4, #1",
                        "b.ne L3", "L0:", "ret"), CompilerLauncher.start(CompilerLauncher.target("aarch64"), HostStart.OPTIONS).emitCode(graph));
    }

    @Test
    void aCopyOfNothingFoldsAwayAndOthersBecomeACallOnceFrameStatesSitAtDeopts() {
        CallGraphBuilder call = new CallGraphBuilder(PLUGINS, null);
        StructuredGraph graph = call.graph;
        ValueNode array = call.parameter(StampFactory.objectNonNull());
        // Both sides use the byte array location, and the copy descriptors are chosen by location.
        LocationIdentity bytes = NamedLocationIdentity.getArrayLocation(JavaKind.Byte);
        RawMemoryCopyDescriptors descriptors = new RawMemoryCopyDescriptors(bytes);
        // Offsets 16 and 24 in the same array, so the source and destination ranges can overlap.
        ValueNode from = ConstantNode.forLong(16, graph);
        ValueNode to = ConstantNode.forLong(24, graph);
        // A constant length of 0, which canonicalization can fold away.
        RawMemoryCopyNode empty = graph.add(new RawMemoryCopyNode(descriptors, array, from, array, to, ConstantNode.forLong(0, graph), bytes, bytes, true));
        // A length only known at run time, so this copy must stay.
        RawMemoryCopyNode copy = graph.add(new RawMemoryCopyNode(descriptors, array, from, array, to, call.parameter(StampFactory.forKind(JavaKind.Long)), bytes, bytes, true));
        graph.start().setNext(empty);
        empty.setNext(copy);
        copy.setNext(graph.add(new ReturnNode(null)));
        // After canonicalization the zero-length copy is gone and start links directly to the
        // remaining copy.
        CanonicalizerPhase.create().apply(graph, null);
        assertSame(copy, graph.start().next());

        // Before frame state assignment, lowering leaves the node in place.
        copy.lower(null);
        assertSame(copy, graph.start().next());
        // After frame state assignment, the same lower call expands the copy.
        graph.setGuardsStage(StructuredGraph.GuardsStage.AFTER_FSA);
        copy.lower(null);
        // The copy becomes an address node for the source, another for the destination, then the
        // foreign call.
        GetObjectAddressNode srcAddress = assertInstanceOf(GetObjectAddressNode.class, graph.start().next());
        ForeignCallNode foreignCall = assertInstanceOf(ForeignCallNode.class, ((GetObjectAddressNode) srcAddress.next()).next());
        // The call's descriptor is the one this descriptors object gives for true and the byte
        // location.
        assertSame(descriptors.getDescriptor(true, bytes), foreignCall.getDescriptor());
        // The first call argument is an offset address based on the source array's address.
        assertSame(srcAddress, ((OffsetAddressNode) foreignCall.getArguments().get(0)).getBase());
    }
}

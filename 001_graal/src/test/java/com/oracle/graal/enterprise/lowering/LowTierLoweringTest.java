/*
 * Builds small graphs by hand, runs only the LowTierLowering phase taken from the low tier of a
 * started AArch64 backend, and checks the instruction text that backend emits for them. Each test
 * gets its own graph in the instance. The target, the backend and the four-int stamp are static
 * and shared. lowerAndEmit must be called once per graph, because it sets the start's successor
 * and ends the graph with a return. Some tests read the LIR or the lowered graph besides the
 * listing, and two go through HostStart for a whole compilation.
 */
package com.oracle.graal.enterprise.lowering;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.graalvm.compiler.asm.aarch64.AArch64MacroAssembler;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.core.gen.NodeLIRBuilder;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.hotspot.CompilerLauncher;
import org.graalvm.compiler.hotspot.HotSpotBackend;
import org.graalvm.compiler.lir.LIRInstruction;
import org.graalvm.compiler.lir.StandardOp;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;
import org.graalvm.compiler.lir.gen.LIRGenerationResult;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.NamedLocationIdentity;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.nodes.calc.ConditionalNode;
import org.graalvm.compiler.nodes.gc.WriteBarrier;
import org.graalvm.compiler.nodes.memory.OnHeapMemoryAccess.BarrierType;
import org.graalvm.compiler.nodes.memory.WriteNode;
import org.graalvm.compiler.nodes.memory.address.OffsetAddressNode;
import org.graalvm.compiler.phases.PhaseSuite;
import org.graalvm.compiler.phases.tiers.LowTierContext;
import org.graalvm.word.LocationIdentity;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.hotspot.HostStart;
import com.oracle.graal.enterprise.vectorplugins.MaskNode;
import com.oracle.graal.enterprise.vectorplugins.ShuffleNode;
import com.oracle.graal.enterprise.vectorplugins.VectorBroadcastNode;
import com.oracle.graal.enterprise.vectorplugins.VectorConstant;
import com.oracle.graal.enterprise.vectorplugins.VectorStamp;

import jdk.vm.ci.aarch64.AArch64;
import jdk.vm.ci.code.TargetDescription;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;

/**
 * The low-tier phase of the AArch64 suites on small vector graphs, emitted through the ASIMD LIR
 * generator and node-LIR builder of the AArch64 backend, both as the host starts them.
 */
class LowTierLoweringTest {
    /**
     * JVMCI's TargetDescription takes the architecture, a multiprocessor flag, the stack alignment
     * (16), the implicit null check limit (4096) and whether objects may be inlined. The AArch64
     * model has only the FP and ASIMD features and no flags.
     */
    private static final TargetDescription TARGET = new TargetDescription(new AArch64(EnumSet.of(AArch64.CPUFeature.FP, AArch64.CPUFeature.ASIMD), EnumSet.noneOf(AArch64.Flag.class)),
                    true, 16, 4096, true);
    /**
     * Started once per class and shared, so every test emits through the same backend with the
     * same options.
     */
    private static final HotSpotBackend BACKEND = CompilerLauncher.start(TARGET, HostStart.OPTIONS);
    /**
     * Four 32-bit lanes fill one 128-bit vector register, which is why the expected listings use q
     * registers and the .4s arrangement.
     */
    private static final VectorStamp INTS = VectorStamp.create(StampFactory.forInteger(32), 4);

    /**
     * A new graph per test, since JUnit Jupiter makes a fresh instance for each test method.
     */
    private final StructuredGraph graph;

    LowTierLoweringTest() {
        graph = new StructuredGraph.Builder(HostStart.OPTIONS, DebugContext.forOptions(HostStart.OPTIONS)).build();
    }

    /**
     * Parameters are added without uniquing, so each call yields its own node even for a repeated
     * index.
     */
    private ValueNode parameter(int index, Stamp stamp) {
        return graph.addWithoutUnique(new ParameterNode(index, StampPair.createSingle(stamp)));
    }

    /**
     * Each lane is cast to int, so -1 stays -1 and a long beyond the int range keeps only its low
     * 32 bits. The node is uniqued, so an equal vector constant already in the graph is returned
     * instead of a new one.
     */
    private ValueNode constant(long... lanes) {
        JavaConstant[] elements = new JavaConstant[lanes.length];
        for (int i = 0; i < lanes.length; i++) {
            elements[i] = JavaConstant.forInt((int) lanes[i]);
        }
        return graph.unique(VectorConstant.createNode(elements));
    }

    /** Returns the result, lowers the graph and gives the LIR the backend's generator builds for it. */
    private LIRGenerationResult lowerAndEmit(ValueNode result) {
        // The result and its inputs may still be unattached nodes built with new.
        // addOrUniqueWithInputs adds the whole tree, and the return becomes the only fixed node
        // after the start.
        graph.start().setNext(graph.add(new ReturnNode(graph.addOrUniqueWithInputs(result))));
        PhaseSuite<LowTierContext> lowTier = BACKEND.getProviders().getSuites().createSuites(HostStart.OPTIONS).getLowTier();
        // findPhase leaves the iterator just past the phase it found, so previous gives that
        // phase. Only LowTierLowering runs, not the rest of the low tier.
        lowTier.findPhase(LowTierLowering.class).previous().apply(graph, new LowTierContext(BACKEND.getProviders(), BACKEND));

        // The LIR generator fills this result while the node-LIR builder walks the lowered graph,
        // so it holds the LIR once emitGraph returns.
        LIRGenerationResult res = new LIRGenerationResult(TARGET);
        ((NodeLIRBuilder) BACKEND.newNodeLIRBuilder(graph, BACKEND.newLIRGenerator(res))).emitGraph();
        return res;
    }

    private static List<String> instructions(LIRGenerationResult res) {
        // A fresh assembler per call means the listing holds only the instructions for this LIR.
        AArch64MacroAssembler masm = new AArch64MacroAssembler(TARGET);
        new CompilationResultBuilder(masm).emit(res.getLIR());
        return masm.getInstructions();
    }

    @Test
    void vectorAddAndShuffleRecordAsimdInstructions() {
        // The add is left unattached; lowerAndEmit adds it together with the shuffle and the
        // constant.
        ValueNode sum = new AddNode(parameter(0, INTS), parameter(1, INTS));
        // Shuffle indices 1, 0, 3, 2 swap each pair of neighbouring lanes before the uniform 7s
        // are added.
        LIRGenerationResult res = lowerAndEmit(new AddNode(new ShuffleNode(sum, new int[]{1, 0, 3, 2}), constant(7, 7, 7, 7)));
        // The shuffle is a TBL over a table loaded from the data section; the uniform constant is a fill.
        assertEquals(List.of("add v0.4s, v1.4s, v2.4s", "adrp x8, data0", "add x8, x8, :lo12:data0", "ldr q3, [x8]", "tbl v4.4s, v0.4s, v3.16b", "movi v5.4s, #7",
                        "add v6.4s, v4.4s, v5.4s", "ret v6.4s"), instructions(res));
        // One table byte per result byte: lane 1 is bytes 4 to 7 of the source.
        List<Integer> table = new ArrayList<>();
        // The expected listing has a single data load, the table, while the 7s come from a movi,
        // so every constant load here is the shuffle table.
        for (LIRInstruction op : res.getLIR()) {
            if (op instanceof StandardOp.LoadConstantOp) {
                for (Constant element : ((VectorConstant) ((StandardOp.LoadConstantOp) op).getConstant()).getElements()) {
                    table.add(((JavaConstant) element).asInt());
                }
            }
        }
        // Lanes 1, 0, 3, 2 give bytes 4 to 7, 0 to 3, 12 to 15 and 8 to 11.
        assertEquals(List.of(4, 5, 6, 7, 0, 1, 2, 3, 12, 13, 14, 15, 8, 9, 10, 11), table);
    }

    @Test
    void arrayAddOfEightIntsIsTwoGroupsOfFourLoadsAddsAndStores() {
        // Eight ints are two 16-byte groups. With the array data at offset 16, element 0 is at 16
        // and element 4 at 16 + 4 * 4 = 32. All four loads come first, then each add is followed
        // by its store.
        assertEquals(List.of("ldr q0, [x0, #16]", "ldr q1, [x0, #32]", "ldr q2, [x1, #16]", "ldr q3, [x1, #32]", "add v4.4s, v0.4s, v2.4s", "str q4, [x2, #16]", "add v5.4s, v1.4s, v3.4s",
                        "str q5, [x2, #32]", "ret"), HostStart.compileArrayAdd(BACKEND, 8));
    }

    @Test
    void referenceStoresPastTheShortImmediateCompileWithTheirBarriers() {
        // o.f = v at offset 512; a[100] = v in an Object[] (16 + 100 * 8): both scaled immediates.
        ValueNode object = parameter(0, StampFactory.objectNonNull());
        ValueNode array = parameter(1, StampFactory.objectNonNull());
        ValueNode value = parameter(2, StampFactory.object());
        // 512 / 8 = 64 and 816 / 8 = 102 both fit the scaled unsigned 12-bit store immediate,
        // though both exceed 255, the top of the unscaled signed 9-bit form.
        WriteNode field = graph.add(new WriteNode(graph.addOrUnique(new OffsetAddressNode(object, ConstantNode.forLong(512, graph))), LocationIdentity.any(), value, BarrierType.FIELD));
        WriteNode element = graph.add(new WriteNode(graph.addOrUnique(new OffsetAddressNode(array, ConstantNode.forLong(816, graph))), NamedLocationIdentity.getArrayLocation(JavaKind.Object),
                        value, BarrierType.ARRAY));
        // Start, field store, array store, then a void return: the two writes are the only fixed
        // nodes in the graph.
        graph.start().setNext(field);
        field.setNext(element);
        element.setNext(graph.add(new ReturnNode(null)));
        HostStart.compile(BACKEND, graph);
        // Both barriers stay in the graph, one per store, while the expected listing holds only
        // the two stores and the return.
        assertEquals(2, graph.getNodes().filter(WriteBarrier.class).count());
        assertEquals(List.of("str x0, [x1, #512]", "str x0, [x2, #816]", "ret"), BACKEND.emitCode(graph));
    }

    /** A select of two ints by the mask test of the vector. */
    private List<String> maskTest(VectorStamp stamp, MaskNode.MaskKind kind) {
        // The select takes parameter 1 when the mask test holds and parameter 2 otherwise, which
        // is why the listings end with csel.eq of w1 and w2.
        ValueNode a = parameter(1, StampFactory.forInteger(32));
        return instructions(lowerAndEmit(new ConditionalNode(new MaskNode(parameter(0, stamp), kind), a, parameter(2, StampFactory.forInteger(32)))));
    }

    /**
     * The inverted bytes are all zero, and so is their unsigned maximum, exactly when every byte
     * was all ones; the eq result of the compare then picks the first int.
     */
    @Test
    void maskTestsCompareTheBitsAsAFloatingPointZero() {
        // 16 bytes: inverted for all ones, reduced to their unsigned maximum as 4 ints, compared as a float.
        assertEquals(List.of("mvn v0.16b, v1.16b", "fmov v2.4s, v0.16b", "umaxv s3, v2.4s", "fmov s4, s3", "cmp s4, #0.0", "csel.eq w0, w1, w2", "ret w0"),
                        maskTest(VectorStamp.create(StampFactory.forInteger(8), 16), MaskNode.MaskKind.ALL_ONES));
    }

    @Test
    void maskTestOfIntsNarrowsTheLanesToADouble() {
        // Narrowing four int lanes to 16 bits each leaves 64 bits, one d register, so the compare
        // needs no across-lane reduction. ALL_ZEROS tests the lanes as they are, with no mvn.
        assertEquals(List.of("xtn v0.4h, v1.4s", "fmov d2, v0.4h", "cmp d2, #0.0", "csel.eq w0, w1, w2", "ret w0"), maskTest(INTS, MaskNode.MaskKind.ALL_ZEROS));
    }

    @Test
    void onlyUniformConstantsThatNeedDataBecomeBroadcasts() {
        // zero, all ones and the 7s are uniform and ramp is not; only the 7s are expected to
        // become a broadcast.
        ValueNode zero = constant(0, 0, 0, 0);
        ValueNode ones = constant(-1, -1, -1, -1);
        ValueNode ramp = constant(1, 2, 3, 4);
        ValueNode sevens = constant(7, 7, 7, 7);
        // The nested adds make all four constants inputs of the returned value, so lowering sees
        // each of them.
        lowerAndEmit(new AddNode(new AddNode(zero, ones), new AddNode(ramp, sevens)));
        // Compared as a list, so the expected order is the order the constants were created; the
        // 7s no longer appear as a vector constant node.
        assertEquals(List.of(zero, ones, ramp), graph.getNodes().filter(n -> n instanceof ConstantNode && ((ConstantNode) n).asConstant() instanceof VectorConstant).snapshot());
        assertEquals(1, graph.getNodes().filter(VectorBroadcastNode.class).count());
    }
}

/*
 * Builds tiny graphs over two vector parameters, runs the vector lowering phase of the low tier,
 * and compares the instruction text the backend emits with exact expected lists. Register
 * numbering and instruction order are therefore part of what is checked. Other tests query the
 * cost model of the backend's lowering provider directly. Backends are started once per CPU
 * feature set and kept in a static map shared by all tests.
 */
package com.oracle.graal.enterprise.vector3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.graalvm.compiler.core.common.calc.CanonicalCondition;
import org.graalvm.compiler.core.common.calc.FloatConvert;
import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.hotspot.CompilerLauncher;
import org.graalvm.compiler.hotspot.HotSpotBackend;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.phases.PhaseSuite;
import org.graalvm.compiler.phases.tiers.LowTierContext;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.hotspot.HostStart;
import com.oracle.graal.enterprise.vectorcompare.VectorCompareNode;
import com.oracle.graal.enterprise.vectorcore.VectorCostModel;
import com.oracle.graal.enterprise.vectorcore.VectorizingLoweringProvider;
import com.oracle.graal.enterprise.vectorplugins.IntrinsicNode;
import com.oracle.graal.enterprise.vectorplugins.ShuffleNode;
import com.oracle.graal.enterprise.vectorplugins.VectorStamp;

import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.amd64.AMD64.CPUFeature;
import jdk.vm.ci.code.TargetDescription;
import jdk.vm.ci.meta.JavaKind;

/**
 * The low-tier phase of the AMD64 suites on small vector graphs, emitted through the AVX LIR
 * generator and node-LIR builder of the AMD64 backend, both as the host starts them.
 */
class AMD64VectorLoweringTest {
    /**
     * Used as map keys; EnumSet equality is by content, so equal feature sets reach the same
     * cached backend.
     */
    private static final EnumSet<CPUFeature> AVX2 = EnumSet.of(CPUFeature.SSE, CPUFeature.SSE2, CPUFeature.AVX, CPUFeature.AVX2);
    private static final EnumSet<CPUFeature> AVX512 = EnumSet.of(CPUFeature.SSE, CPUFeature.SSE2, CPUFeature.AVX, CPUFeature.AVX2, CPUFeature.AVX512F, CPUFeature.AVX512BW,
                    CPUFeature.AVX512VL, CPUFeature.AVX512DQ);
    private static final VectorStamp INTS = VectorStamp.create(StampFactory.forInteger(32), 8);
    private static final Map<EnumSet<CPUFeature>, HotSpotBackend> BACKENDS = new HashMap<>();

    private static HotSpotBackend backend(EnumSet<CPUFeature> features) {
        // computeIfAbsent starts the compiler only the first time a feature set is seen, on an
        // AMD64 target without flags and with the shared host options.
        return BACKENDS.computeIfAbsent(features, f -> CompilerLauncher.start(new TargetDescription(new AMD64(f, EnumSet.noneOf(AMD64.Flag.class)), true, 16, 4096, true), HostStart.OPTIONS));
    }

    /** Builds the result from two parameters of the stamp, lowers the graph and gives the instructions the backend emits. */
    private static List<String> lowerAndEmit(EnumSet<CPUFeature> features, VectorStamp stamp, Function<ValueNode[], ValueNode> result) {
        StructuredGraph graph = new StructuredGraph.Builder(HostStart.OPTIONS, DebugContext.forOptions(HostStart.OPTIONS)).build();
        // addWithoutUnique keeps the two parameters as distinct nodes even though they share one
        // stamp.
        ValueNode[] parameters = {graph.addWithoutUnique(new ParameterNode(0, StampPair.createSingle(stamp))), graph.addWithoutUnique(new ParameterNode(1, StampPair.createSingle(stamp)))};
        // addOrUniqueWithInputs also adds the inputs of the result tree that were built outside
        // the graph, such as the AddNode inside a compare.
        graph.start().setNext(graph.add(new ReturnNode(graph.addOrUniqueWithInputs(result.apply(parameters)))));
        // Marks the graph as past final canonicalization without running that phase, as a graph
        // reaching the low tier would be.
        graph.setAfterStage(StructuredGraph.StageFlag.FINAL_CANONICALIZATION);

        HotSpotBackend backend = backend(features);
        PhaseSuite<LowTierContext> lowTier = backend.getProviders().getSuites().createSuites(HostStart.OPTIONS).getLowTier();
        // findPhase leaves its iterator just after the matching phase, so previous() returns the
        // AMD64VectorLowering phase itself, and only that phase is applied.
        lowTier.findPhase(AMD64VectorLowering.class).previous().apply(graph, new LowTierContext(backend.getProviders(), backend));
        return backend.emitCode(graph);
    }

    /**
     * Lane i of the result takes lane indices[i] of the first parameter; always lowered for AVX2.
     */
    private static List<String> shuffle(VectorStamp stamp, int... indices) {
        return lowerAndEmit(AVX2, stamp, p -> new ShuffleNode(p[0], indices));
    }

    @Test
    void vectorAddAndUnsignedCompareRecordAvx2AndAvx512Instructions() {
        // BT is unsigned below, so each lane compares the sum x+y with y.
        Function<ValueNode[], ValueNode> below = p -> new VectorCompareNode(CanonicalCondition.BT, new AddNode(p[0], p[1]), p[1]);
        // AVX2 has no unsigned compare: both sides get their sign bits flipped, from a broadcast of the sign, and are compared signed.
        assertEquals(List.of("vpaddd ymm0, ymm1, ymm2", "mov rax, #-2147483648", "vmovd xmm3, rax", "vpbroadcastd ymm4, xmm3", "vpxor ymm5, ymm0, ymm4", "vpxor ymm6, ymm2, ymm4",
                        "vpcmpgtd ymm7, ymm6, ymm5", "ret ymm7"), lowerAndEmit(AVX2, INTS, below));
        // AVX512 compares unsigned directly into mask k1 with predicate 1, less-than. A zeroing
        // masked broadcast of -1 then turns the mask into lanes of -1 or 0.
        assertEquals(List.of("vpaddd ymm0, ymm1, ymm2", "vpcmpud k1, ymm0, ymm2, 1", "vpbroadcastd zmm3{k1}{z}, #-1", "ret ymm3"), lowerAndEmit(AVX512, INTS, below));
    }

    @Test
    void arrayAddOfEightIntsIsOneVectorLoadAddAndStore() {
        // Eight ints fill one ymm register, so the array add needs one load per input, one add and
        // one store.
        assertEquals(List.of("vmovdqu32 ymm0, [rax+16]", "vmovdqu32 ymm1, [rcx+16]", "vpaddd ymm2, ymm0, ymm1", "vmovdqu32 [rdx+16], ymm2", "ret"), HostStart.compileArrayAdd(backend(AVX2), 8));
    }

    /**
     * Shuffle immediates pack one 2-bit source index per destination element, lowest first:
     * 1,0,3,2 gives 1+0+48+128=177.
     */
    @Test
    void legalShufflesAreImmediateShufflesAndOthersBytePermutes() {
        // Every 128-bit lane repeats the pattern of the first: one VPSHUFD.
        assertEquals(List.of("vpshufd ymm0, ymm1, 177", "ret ymm0"), shuffle(INTS, 1, 0, 3, 2, 5, 4, 7, 6));
        // The second lane does not repeat it, but stays in its own lane: one VPSHUFB.
        assertEquals(List.of("vpshufb ymm0, ymm1, [rip+data0]", "ret ymm0"), shuffle(INTS, 1, 0, 3, 2, 4, 5, 7, 6));
        // Words stay in their half of the lane: VPSHUFLW and VPSHUFHW; a word from the other half needs the permute.
        VectorStamp shorts = VectorStamp.create(StampFactory.forInteger(16), 8);
        // Indices 2,0,1,3 use only the low four words and 7,4,5,6 only the high four. VPSHUFLW
        // takes 2+0+16+192=210, and VPSHUFHW takes the high indices less 4, 3,0,1,2, as
        // 3+0+16+128=147.
        assertEquals(List.of("vpshuflw xmm0, xmm1, 210", "vpshufhw xmm2, xmm0, 147", "ret xmm2"), shuffle(shorts, 2, 0, 1, 3, 7, 4, 5, 6));
        // Index 4 in the low half pulls a word from the high half, which neither word shuffle
        // reaches, so a byte permute from a constant table is used.
        assertEquals(List.of("vpshufb xmm0, xmm1, [rip+data0]", "ret xmm0"), shuffle(shorts, 4, 0, 1, 3, 7, 4, 5, 6));
        // A slice of the upper lane is moved to the front first, picking bytes from a copy with both lanes swapped.
        assertEquals(List.of("vpermq ymm0, ymm1, 78", "vpshufb ymm2, ymm0, [rip+data0]", "ret xmm2"), lowerAndEmit(AVX2, INTS, p -> new IntrinsicNode(p[0], 4, 4)));
        // Lanes 0 and 4 swap across the two 128-bit halves. VPERMQ with 78, qwords 2,3,0,1, makes
        // the swapped copy. One VPSHUFB picks the in-lane bytes from the input, another picks the
        // crossing bytes from the copy, and VPOR merges them.
        assertEquals(List.of("vpermq ymm0, ymm1, 78", "vpshufb ymm2, ymm1, [rip+data0]", "vpshufb ymm3, ymm0, [rip+data1]", "vpor ymm4, ymm2, ymm3", "ret ymm4"),
                        shuffle(INTS, 4, 1, 2, 3, 0, 5, 6, 7));
        // Eight lanes from four: the input is first put in both lanes.
        assertEquals(List.of("vinserti128 ymm0, ymm1, ymm1, 1", "vpshufb ymm2, ymm0, [rip+data0]", "ret ymm2"), shuffle(VectorStamp.create(StampFactory.forInteger(32), 4), 0, 1, 2, 3, 3, 2, 1, 0));
    }

    /**
     * A returned lane count of 4 means the L2D conversion is vectorized; 1 means it stays scalar.
     */
    @Test
    void longToDoubleIsVectorizedOnlyForLanesTheMagicConstantsConvertExactly() {
        // Positive lanes must fit the 52 mantissa bits, negative ones be at least -2^51.
        VectorCostModel costModel = ((VectorizingLoweringProvider) backend(AVX2).getProviders().getLowerer()).getCostModel();
        List<Integer> lanes = new ArrayList<>();
        // Each pair of ranges straddles one limit: 2^52-1 fits and 2^52 does not, -2^51 fits and
        // -2^51-1 does not, giving 4, 1, 4, 1.
        for (long[] range : new long[][]{{0, (1L << 52) - 1}, {0, 1L << 52}, {-(1L << 51), -1}, {-(1L << 51) - 1, -1}}) {
            lanes.add(costModel.getFloatConvertCost(IntegerStamp.create(64, range[0], range[1]), StampFactory.forKind(JavaKind.Double), 4, FloatConvert.L2D));
        }
        assertEquals(List.of(4, 1, 4, 1), lanes);
    }

    @Test
    void lanesFitTheVectorsOfTheTarget() {
        // AMD64 has vectors of 2 ints (64 bits) and 2 doubles, but none of 2 floats.
        VectorCostModel costModel = ((VectorizingLoweringProvider) backend(AVX2).getProviders().getLowerer()).getCostModel();
        List<Integer> lanes = new ArrayList<>();
        for (JavaKind kind : List.of(JavaKind.Int, JavaKind.Double, JavaKind.Float)) {
            lanes.add(costModel.getMemoryCost(StampFactory.forKind(kind), 2));
        }
        // Without AVX512BW, 64-byte vectors hold ints but no bytes.
        costModel = ((VectorizingLoweringProvider) backend(EnumSet.of(CPUFeature.SSE, CPUFeature.SSE2, CPUFeature.AVX, CPUFeature.AVX2, CPUFeature.AVX512F)).getProviders().getLowerer()).getCostModel();
        // Sixteen ints make 512 bits, which AVX512F alone accepts.
        lanes.add(costModel.getMemoryCost(StampFactory.forInteger(32), 16));
        // Sixty-four byte lanes are asked for but 32 come back, so byte vectors stop at 256 bits
        // here.
        lanes.add(costModel.getMemoryCost(StampFactory.forInteger(8), 64));
        assertEquals(List.of(2, 2, 1, 16, 32), lanes);
    }

    @Test
    void longArithmeticRightShiftIsVectorizedOnlyWithAvx512F() {
        // The generator has VPSRAQ only with AVX512F; the logical shift of longs has an AVX2 instruction.
        List<Integer> lanes = new ArrayList<>();
        // Each backend adds its Shr count and then its UShr count: AVX2 gives 1 and 4, AVX512
        // gives 4 and 4.
        for (EnumSet<CPUFeature> features : List.of(AVX2, AVX512)) {
            VectorCostModel costModel = ((VectorizingLoweringProvider) backend(features).getProviders().getLowerer()).getCostModel();
            lanes.add(costModel.getArithmeticOpCost(StampFactory.forInteger(64), 4, IntegerStamp.OPS.getShr()));
            lanes.add(costModel.getArithmeticOpCost(StampFactory.forInteger(64), 4, IntegerStamp.OPS.getUShr()));
        }
        assertEquals(List.of(1, 4, 4, 4), lanes);
    }
}

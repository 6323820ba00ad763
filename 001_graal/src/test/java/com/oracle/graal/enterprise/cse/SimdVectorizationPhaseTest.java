/*
 * Builds small straight-line graphs of int array reads, arithmetic and writes, then checks how
 * SIMD vectorization packs them into vector nodes. Every test chains fixed nodes from the graph's
 * start through append, which keeps last at the tail, so nodes must be appended in program order
 * and the chain closed with a ReturnNode before any phase runs. runAsMidTier applies the backend's
 * whole mid-tier phase that holds SimdVectorizationPhase, while analyze schedules the graph and
 * builds a BlockAnalysis so that ReadElimination and VectorPlanner can be driven one block at a
 * time. Scalar cases count the surviving reads and writes, and vector cases check stamp lane
 * counts.
 */
package com.oracle.graal.enterprise.cse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.List;

import org.graalvm.compiler.core.common.calc.FloatConvert;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.hotspot.HotSpotBackend;
import org.graalvm.compiler.nodes.BeginNode;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.NamedLocationIdentity;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.nodes.calc.FloatConvertNode;
import org.graalvm.compiler.nodes.calc.IntegerLessThanNode;
import org.graalvm.compiler.nodes.calc.LeftShiftNode;
import org.graalvm.compiler.nodes.calc.MulNode;
import org.graalvm.compiler.nodes.calc.SignExtendNode;
import org.graalvm.compiler.nodes.cfg.Block;
import org.graalvm.compiler.nodes.memory.OnHeapMemoryAccess.BarrierType;
import org.graalvm.compiler.nodes.memory.ReadNode;
import org.graalvm.compiler.nodes.memory.WriteNode;
import org.graalvm.compiler.nodes.memory.address.OffsetAddressNode;
import org.graalvm.compiler.nodes.spi.LoopsDataProvider;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.PhaseSuite;
import org.graalvm.compiler.phases.common.IncrementalCanonicalizerPhase;
import org.graalvm.compiler.phases.schedule.SchedulePhase;
import org.graalvm.compiler.phases.tiers.MidTierContext;
import org.graalvm.compiler.phases.util.Providers;
import org.graalvm.word.LocationIdentity;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.hotspot.HostStart;
import com.oracle.graal.enterprise.patterns2.AMD64LoweringConfig;
import com.oracle.graal.enterprise.simd2.ComponentNode;
import com.oracle.graal.enterprise.simd2.InputWrapperNode;
import com.oracle.graal.enterprise.simd2.LoadGroupNode;
import com.oracle.graal.enterprise.simd2.SimdGraph;
import com.oracle.graal.enterprise.vectorplugins.VectorStamp;

import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.meta.JavaKind;

class SimdVectorizationPhaseTest {
    /**
     * Target features shared by the backend that runAsMidTier starts and by the cost model that
     * analyze uses.
     */
    static final AMD64 ARCH = new AMD64(EnumSet.of(AMD64.CPUFeature.SSE2, AMD64.CPUFeature.AVX, AMD64.CPUFeature.AVX2), EnumSet.noneOf(AMD64.Flag.class));
    /**
     * Used only by BlockAnalysis in analyze; runAsMidTier uses whatever the started backend
     * supplies instead.
     */
    static final AMD64LoweringConfig COST_MODEL = new AMD64LoweringConfig(ARCH, 4, 8, 32);
    /**
     * Every read and write uses this one int array location, so all accesses in a test share a
     * location identity whichever array parameter they address.
     */
    static final LocationIdentity INTS = NamedLocationIdentity.getArrayLocation(JavaKind.Int);

    final StructuredGraph graph;
    /**
     * Tail of the fixed-node chain: append links after it and advances it, while the builders link
     * the final ReturnNode to it without advancing.
     */
    FixedWithNextNode last;

    /**
     * JUnit Jupiter creates a fresh instance per test method by default, so each test starts from
     * its own empty graph with the chain at its start node.
     */
    SimdVectorizationPhaseTest() {
        OptionValues options = new OptionValues(OptionValues.newOptionMap());
        graph = new StructuredGraph.Builder(options, DebugContext.forOptions(options)).name("simd").build();
        last = graph.start();
    }

    /**
     * A non-null object parameter used as an array base; index is the parameter position, so tests
     * give each array a distinct index.
     */
    ParameterNode array(int index) {
        return graph.addWithoutUnique(new ParameterNode(index, StampPair.createSingle(StampFactory.objectNonNull())));
    }

    <T extends FixedWithNextNode> T append(T node) {
        // The node must already be in the graph; linking it after the tail and making it the tail
        // keeps fixed nodes in the order they were appended.
        last.setNext(node);
        last = node;
        return node;
    }

    OffsetAddressNode address(ValueNode base, long offset) {
        // A constant byte offset from the base; the int lanes here sit 4 bytes apart from 16, as
        // in 16, 20, 24, 28.
        return graph.add(new OffsetAddressNode(base, ConstantNode.forLong(offset, graph)));
    }

    ReadNode read(ValueNode base, long offset, Stamp stamp) {
        // The stamp sets the width read, which lets addArrays make one lane of b narrower than 32
        // bits.
        return append(graph.add(new ReadNode(address(base, offset), INTS, stamp, BarrierType.ARRAY)));
    }

    /**
     * c[i] = a[i] + b[i] for four lanes, where b's lanes start at the given offsets and its lane 2
     * is read with the given bits and sign extended.
     */
    void addArrays(long[] bOffsets, int lane2Bits) {
        // Arrays are parameters 0, 1 and 2; all eight reads are appended before any of the four
        // writes.
        ParameterNode a = array(0);
        ParameterNode b = array(1);
        ParameterNode c = array(2);
        ReadNode[] as = new ReadNode[4];
        ValueNode[] bs = new ValueNode[4];
        for (int i = 0; i < 4; i++) {
            // a is always four adjacent int lanes at 16, 20, 24, 28.
            as[i] = read(a, 16 + 4 * i, StampFactory.forInteger(32));
        }
        for (int i = 0; i < 4; i++) {
            // Only lane 2 of b may differ; a narrower read is sign extended to 32 bits so every
            // AddNode still adds two 32-bit values.
            int bits = i == 2 ? lane2Bits : 32;
            ReadNode r = read(b, bOffsets[i], StampFactory.forInteger(bits));
            bs[i] = bits == 32 ? r : graph.addWithoutUnique(new SignExtendNode(r, 32));
        }
        for (int i = 0; i < 4; i++) {
            // Each write stores lane i's sum to c at the same offset a was read from.
            append(graph.add(new WriteNode(address(c, 16 + 4 * i), INTS, graph.addWithoutUnique(new AddNode(as[i], bs[i])), BarrierType.ARRAY)));
        }
        last.setNext(graph.add(new ReturnNode(null)));
    }

    /** Runs the SIMD phase that the mid tier of the backend started for the AMD64 target holds. */
    void runAsMidTier() {
        // The backend is started for ARCH with the graph's own options, so its suites match what
        // the host would build.
        HotSpotBackend backend = HostStart.backend(ARCH, graph.getOptions());
        // Walks the mid-tier phases in order; the context holds the backend's providers and nulls
        // for everything else.
        for (BasePhase<? super MidTierContext> phase : backend.getProviders().getSuites().createSuites(graph.getOptions()).getMidTier().getPhases()) {
            // Only an incremental canonicalizer that, viewed as a phase suite, contains
            // SimdVectorizationPhase qualifies; the first match is applied once and the search
            // stops.
            if (phase instanceof IncrementalCanonicalizerPhase && ((PhaseSuite<?>) phase).contains(SimdVectorizationPhase.class)) {
                phase.apply(graph, new MidTierContext(backend.getProviders(), null, null, null));
                return;
            }
        }
        // Failing here keeps a test from passing on a graph the SIMD phase never touched.
        throw new AssertionError("the mid tier holds no SIMD vectorization");
    }

    BlockAnalysis analyze() {
        // BlockAnalysis is built from the schedule and CFG this phase leaves on the graph, so
        // scheduling must come first.
        new SchedulePhase(SchedulePhase.SchedulingStrategy.LATEST_OUT_OF_LOOPS).apply(graph, false);
        // Only the loops data provider is given; every other provider slot is null.
        Providers providers = new Providers(null, null, null, null, null, null, null, null, null, null, new LoopsDataProvider());
        return new BlockAnalysis(COST_MODEL, graph.getLastSchedule().getCFG(), graph.getLastSchedule(), providers);
    }

    /**
     * Runs the elimination on one block into a fresh SimdGraph and counts its LoadGroupNodes; the
     * same elimination may be reused across blocks, as the dominating-block test does.
     */
    int loadGroupsFound(ReadElimination elimination, Block block) {
        SimdGraph simdGraph = new SimdGraph(graph);
        elimination.eliminate(simdGraph, block);
        return simdGraph.getNodes().filter(LoadGroupNode.class).count();
    }

    /**
     * Appends four 32-bit reads at 16, 20, 24, 28 of the base, the same layout addArrays uses for
     * a.
     */
    ReadNode[] fourIntReads(ValueNode base) {
        ReadNode[] reads = new ReadNode[4];
        for (int i = 0; i < 4; i++) {
            reads[i] = read(base, 16 + 4 * i, StampFactory.forInteger(32));
        }
        return reads;
    }

    /**
     * Casting to VectorStamp fails with ClassCastException when the node is still scalar, so
     * calling this also asserts that the node was vectorized.
     */
    static int lanes(ValueNode node) {
        return ((VectorStamp) node.stamp(NodeView.DEFAULT)).getLength();
    }

    /**
     * Eight scalar reads should become two vector reads, the four adds one four-lane add of them,
     * and the four writes one write at c's first lane offset 16.
     */
    @Test
    void fourAdjacentIntLoadsAddsAndStoresBecomeVectorNodes() {
        addArrays(new long[]{16, 20, 24, 28}, 32);
        runAsMidTier();

        // Snapshot taken so the list stays fixed while the later assertions inspect it.
        List<ReadNode> reads = graph.getNodes().filter(ReadNode.class).snapshot();
        assertEquals(2, reads.size());
        WriteNode write = graph.getNodes().filter(WriteNode.class).first();
        assertEquals(1, graph.getNodes().filter(WriteNode.class).count());
        AddNode sum = assertInstanceOf(AddNode.class, write.value());
        assertEquals(4, lanes(sum));
        assertTrue(reads.contains(sum.getX()) && reads.contains(sum.getY()));
        assertEquals(4, lanes(sum.getX()));
        assertEquals(16, ((OffsetAddressNode) write.getAddress()).getOffset().asJavaConstant().asLong());
    }

    @Test
    void sharedLoadsAreOneVectorLoadEachForTheVectorAddAndMultiply() {
        // Each lane's loads feed both an add and a multiply.
        ReadNode[] a = fourIntReads(array(0));
        // Each lane's a and b reads are used twice, once by the add and once by the multiply.
        ReadNode[] b = fourIntReads(array(1));
        ParameterNode sums = array(2);
        ParameterNode products = array(3);
        for (int i = 0; i < 4; i++) {
            append(graph.add(new WriteNode(address(sums, 16 + 4 * i), INTS, graph.addWithoutUnique(new AddNode(a[i], b[i])), BarrierType.ARRAY)));
        }
        for (int i = 0; i < 4; i++) {
            append(graph.add(new WriteNode(address(products, 16 + 4 * i), INTS, graph.addWithoutUnique(new MulNode(a[i], b[i])), BarrierType.ARRAY)));
        }
        last.setNext(graph.add(new ReturnNode(null)));
        runAsMidTier();

        // Sharing means still only two vector reads, and both the add and the multiply take them
        // as operands in the order a then b.
        List<ReadNode> reads = graph.getNodes().filter(ReadNode.class).snapshot();
        assertEquals(2, reads.size());
        assertEquals(4, lanes(reads.get(0)));
        List<WriteNode> writes = graph.getNodes().filter(WriteNode.class).snapshot();
        assertEquals(2, writes.size());
        // The test relies on the sum write being listed before the product write.
        AddNode sum = assertInstanceOf(AddNode.class, writes.get(0).value());
        MulNode product = assertInstanceOf(MulNode.class, writes.get(1).value());
        assertEquals(4, lanes(sum));
        assertEquals(4, lanes(product));
        assertEquals(reads, List.of(sum.getX(), sum.getY()));
        assertEquals(reads, List.of(product.getX(), product.getY()));
    }

    @Test
    void fourIntToFloatConversionsAreOneConversionOfFourFloatLanes() {
        // Each int lane is converted with I2F before being written back.
        ReadNode[] a = fourIntReads(array(0));
        ParameterNode c = array(1);
        for (int i = 0; i < 4; i++) {
            append(graph.add(new WriteNode(address(c, 16 + 4 * i), INTS, graph.addWithoutUnique(new FloatConvertNode(FloatConvert.I2F, a[i])), BarrierType.ARRAY)));
        }
        last.setNext(graph.add(new ReturnNode(null)));
        runAsMidTier();

        // Four I2F conversions must have merged into one conversion whose stamp holds four float
        // lanes.
        FloatConvertNode convert = assertInstanceOf(FloatConvertNode.class, graph.getNodes().filter(WriteNode.class).first().value());
        assertEquals(VectorStamp.create(StampFactory.forKind(JavaKind.Float), 4), convert.stamp(NodeView.DEFAULT));
    }

    /**
     * Nothing vectorized means the counts addArrays built are unchanged: four reads each of a and
     * b, and four writes to c.
     */
    void assertScalar() {
        runAsMidTier();
        assertEquals(8, graph.getNodes().filter(ReadNode.class).count());
        assertEquals(4, graph.getNodes().filter(WriteNode.class).count());
    }

    @Test
    void mismatchedOffsetsStayScalar() {
        // b's lanes leave a gap, so b has no load group and the adds have no vector operand.
        addArrays(new long[]{16, 20, 28, 32}, 32);
        // Lane 2 read from 28 instead of 24 breaks the 4-byte stride from 16.
        assertScalar();
    }

    @Test
    void mismatchedKindsStayScalar() {
        // b's lane 2 is a short, which does not pack with the int lanes around it.
        addArrays(new long[]{16, 20, 24, 28}, 16);
        assertScalar();
    }

    /**
     * Eight reads over two arrays, then a single write to a third array on the same INTS location
     * as every read; two load groups means each four-read run was grouped exactly once despite
     * sharing that one end point.
     */
    @Test
    void oneKillEndingTwoPacksVectorizesEachOnce() {
        ReadNode[] a = fourIntReads(array(0));
        fourIntReads(array(1));
        append(graph.add(new WriteNode(address(array(2), 16), INTS, a[0], BarrierType.ARRAY)));
        last.setNext(graph.add(new ReturnNode(null)));
        BlockAnalysis analysis = analyze();
        assertEquals(2, loadGroupsFound(new ReadElimination(analysis, 4), analysis.cfg.getStartBlock()));
    }

    @Test
    void fixedReadsOfADominatingBlockAreReplayed() {
        // Four reads in the start block, followed by an if on an int parameter that splits into
        // two returning branches.
        fourIntReads(array(0));
        ValueNode x = graph.addWithoutUnique(new ParameterNode(1, StampPair.createSingle(StampFactory.forInteger(32))));
        BeginNode thenBranch = graph.add(new BeginNode());
        BeginNode elseBranch = graph.add(new BeginNode());
        thenBranch.setNext(graph.add(new ReturnNode(null)));
        elseBranch.setNext(graph.add(new ReturnNode(null)));
        last.setNext(graph.add(new IfNode(graph.addOrUnique(new IntegerLessThanNode(x, ConstantNode.forInt(0, graph))), thenBranch, elseBranch, 0.5)));
        BlockAnalysis analysis = analyze();
        ReadElimination elimination = new ReadElimination(analysis, 4);
        Block start = analysis.cfg.getStartBlock();
        // The first run over the start block is what the same elimination later replays.
        loadGroupsFound(elimination, start);
        // The second window replays the start block's recorded effects.
        assertEquals(1, loadGroupsFound(elimination, start.getSuccessors()[0]));
    }

    @Test
    void plannerWrapsAComponentUsedByMoreThanTwoLanes() {
        // One constant node is shared by all four adds, so its component is used by four lanes.
        ReadNode[] a = fourIntReads(array(0));
        ConstantNode five = ConstantNode.forInt(5, graph);
        ParameterNode c = array(1);
        for (int i = 0; i < 4; i++) {
            append(graph.add(new WriteNode(address(c, 16 + 4 * i), INTS, graph.addWithoutUnique(new AddNode(a[i], five)), BarrierType.ARRAY)));
        }
        last.setNext(graph.add(new ReturnNode(null)));
        BlockAnalysis analysis = analyze();
        SimdGraph simdGraph = new SimdGraph(graph);
        // Only the planner runs here, on the start block of the scheduled graph; no vectorization
        // phase follows.
        new VectorPlanner(analysis).planBlock(simdGraph, analysis.cfg.getStartBlock());
        InputWrapperNode wrapper = simdGraph.getNodes().filter(InputWrapperNode.class).first();
        // The map entry for five must be the wrapper itself, wrapping a ComponentNode that holds
        // five and used by all four lanes.
        assertSame(simdGraph.getComponentMap().get(five), wrapper);
        assertEquals(4, wrapper.getUsageCount());
        assertSame(five, ((ComponentNode) wrapper.getInput()).getValue());
    }

    @Test
    void scaleOfShiftAndMultiplyStepsIsTheirProduct() {
        // MemoryAddress.decompose splits base + (index + 16) into the constant offset and a scaled
        // index.
        ParameterNode base = array(0);
        ValueNode i = graph.addWithoutUnique(new ParameterNode(1, StampPair.createSingle(StampFactory.forInteger(64))));
        // ((i << 1) << 1) * 2 scales i by 8.
        ValueNode twoShifts = graph.addWithoutUnique(new LeftShiftNode(graph.addWithoutUnique(new LeftShiftNode(i, ConstantNode.forInt(1, graph))), ConstantNode.forInt(1, graph)));
        // Two shifts by 1 and a multiply by 2 give a scale of 2 * 2 * 2 = 8.
        MemoryAddress shifted = MemoryAddress.decompose(address(base, graph.addWithoutUnique(new MulNode(twoShifts, ConstantNode.forLong(2, graph))), 16));
        assertEquals(16, shifted.getOffset());
        // i * 8 at offset 20 matches, so matches compares base and scaled index but not the
        // offset, while i << 4, a scale of 16, does not.
        assertTrue(shifted.matches(MemoryAddress.decompose(address(base, graph.addWithoutUnique(new MulNode(i, ConstantNode.forLong(8, graph))), 20))));
        assertFalse(shifted.matches(MemoryAddress.decompose(address(base, graph.addWithoutUnique(new LeftShiftNode(i, ConstantNode.forInt(4, graph))), 20))));
    }

    /**
     * The offset sits in an AddNode over the index, so decompose has a constant to split from the
     * scaled part.
     */
    OffsetAddressNode address(ValueNode base, ValueNode index, long offset) {
        return graph.add(new OffsetAddressNode(base, graph.addWithoutUnique(new AddNode(index, ConstantNode.forLong(offset, graph)))));
    }
}

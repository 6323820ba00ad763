/*
 * Tests the path profiler on graphs built by hand: a two-way branch, a loop stepped by a constant
 * or by a parameter, and a chain of 64 diamonds. Each test parses options, builds a
 * PathProfileInstrumentation and gets a handler from createPathProfiler. The handler's profile
 * then records the graph's paths. The tests check the number of recorded paths, the counter values
 * the dumper writes, the counted-loop flags, and that graphs are refused at the counter limit or
 * when their path count overflows.
 */
package com.oracle.graal.enterprise.loops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.hotspot.CompilerLauncher;
import org.graalvm.compiler.hotspot.HotSpotBackend;
import org.graalvm.compiler.nodes.BeginNode;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.EndNode;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.LoopBeginNode;
import org.graalvm.compiler.nodes.LoopEndNode;
import org.graalvm.compiler.nodes.LoopExitNode;
import org.graalvm.compiler.nodes.MergeNode;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.ValuePhiNode;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.nodes.calc.IntegerLessThanNode;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.options.OptionsParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oracle.graal.enterprise.hotspot.HostStart;
import com.oracle.graal.enterprise.pathprofile.CompilationPathInfo;
import com.oracle.graal.enterprise.pathprofile.CountingPathProfiler;
import com.oracle.graal.enterprise.pathprofile.PathEntryInfo;
import com.oracle.graal.enterprise.pathprofile.PathProfileHandler;
import com.oracle.graal.enterprise.pathprofile.PlainPathProfiler;

class PathProfileInstrumentationTest {

    private static StructuredGraph newGraph(OptionValues options) {
        // The graph has no method, so profile records its name, "paths", as the method name in the
        // dump.
        return new StructuredGraph.Builder(options, DebugContext.forOptions(options)).name("paths").build();
    }

    private static ParameterNode parameter(StructuredGraph graph) {
        // One 32-bit int parameter at index 0, used as x or n by the graphs below.
        return graph.addWithoutUnique(new ParameterNode(0, StampPair.createSingle(StampFactory.forInteger(32))));
    }

    /** return x > 0 ? x : 0 */
    private static StructuredGraph branchGraph(OptionValues options) {
        StructuredGraph graph = newGraph(options);
        ParameterNode x = parameter(graph);
        BeginNode positive = graph.add(new BeginNode());
        positive.setNext(graph.add(new ReturnNode(x)));
        BeginNode other = graph.add(new BeginNode());
        other.setNext(graph.add(new ReturnNode(ConstantNode.forInt(0, graph))));
        // The start block ends in this If, and both successors end in a return with no successors.
        // So the only entry is the start block, and it has exactly two paths, numbered 0 and 1 in
        // successor order.
        graph.start().setNext(graph.add(new IfNode(graph.addOrUnique(new IntegerLessThanNode(ConstantNode.forInt(0, graph), x)), positive, other, 0.5)));
        return graph;
    }

    /** for (i = 0; i < n; i += step) {} return i; with step 1 or n. */
    private static StructuredGraph loopGraph(OptionValues options, boolean constantStep) {
        StructuredGraph graph = newGraph(options);
        ParameterNode n = parameter(graph);
        LoopBeginNode loop = graph.add(new LoopBeginNode());
        EndNode entry = graph.add(new EndNode());
        graph.start().setNext(entry);
        loop.addForwardEnd(entry);
        ValuePhiNode i = graph.addWithoutUnique(new ValuePhiNode(StampFactory.forInteger(32), loop));
        i.addInput(ConstantNode.forInt(0, graph));
        BeginNode body = graph.add(new BeginNode());
        body.setNext(graph.add(new LoopEndNode(loop)));
        // The phi's back input is i + step. With step 1 the added operand is a constant, so
        // isInductionVariable accepts i; with step n it is a parameter, so it does not.
        i.addInput(graph.addWithoutUnique(new AddNode(i, constantStep ? ConstantNode.forInt(1, graph) : (ValueNode) n)));
        LoopExitNode exit = graph.add(new LoopExitNode(loop));
        exit.setNext(graph.add(new ReturnNode(i)));
        // The compare has i as its first operand and n, a different node, as its second, and the
        // loop exit is the If's false successor. So the loop counts as counted exactly when i is
        // an induction variable.
        loop.setNext(graph.add(new IfNode(graph.addOrUnique(new IntegerLessThanNode(i, n)), body, exit, 0.9)));
        return graph;
    }

    @Test
    void countedPathsOfABranchAreDumped(@TempDir Path dir) throws Exception {
        // Under the Counting policy, profiling allocates counters (graphId, 0) and (graphId, 1) in
        // the instrumentation's shared table, which the increments below use directly.
        OptionValues options = OptionsParser.parseOptions(Map.of("PathProfilePolicy", "Counting"));
        PathProfileInstrumentation instrumentation = new PathProfileInstrumentation(options);
        PathProfileHandler profiler = instrumentation.createPathProfiler(options);
        StructuredGraph graph = branchGraph(options);
        CompilationPathInfo info = profiler.profile(graph);
        assertEquals(2, info.getNumberOfPaths());
        // The instrumented code runs path 0 twice and path 1 once.
        instrumentation.pathCounters.increment(graph.graphId(), 0);
        instrumentation.pathCounters.increment(graph.graphId(), 0);
        instrumentation.pathCounters.increment(graph.graphId(), 1);

        Path file = dir.resolve("paths.txt");
        // The test expects null from dumpAndReport once the file is written.
        assertNull(instrumentation.createDumper().dumpAndReport(file));
        List<String> lines = Files.readAllLines(file);
        assertTrue(lines.contains("GRAPH-ID: " + graph.graphId() + ", METHOD-NAME: paths, COMPILATION-ID: paths, numberOfPaths: 2"), lines::toString);
        assertTrue(lines.contains("Graph: " + graph.graphId() + ", Path: 0, Counter: 2"), lines::toString);
        assertTrue(lines.contains("Graph: " + graph.graphId() + ", Path: 1, Counter: 1"), lines::toString);
        // The total is the sum over all counters, 2 + 1 = 3, and the test expects it on the
        // second-to-last line of the dump.
        assertEquals("Total increment count: 3", lines.get(lines.size() - 2));
    }

    @Test
    void theHostsCompileProfilesTheCompiledGraph() {
        OptionValues options = OptionsParser.parseOptions(Map.of("PathProfilePolicy", "Counting"));
        HotSpotBackend backend = CompilerLauncher.start(CompilerLauncher.target("amd64"), options);
        StructuredGraph graph = CompilerLauncher.sampleGraph(options);
        HostStart.compile(backend, graph);
        // The instrumentation comes from the backend's runtime rather than being built here. So
        // the assertions show that HostStart.compile itself ran the profiler: one recorded path,
        // and so one counter.
        PathProfileInstrumentation instrumentation = (PathProfileInstrumentation) backend.getRuntime().getInstrumentation();
        assertEquals(1, instrumentation.compilationInfo.get(graph.graphId()).getNumberOfPaths());
        assertEquals(1, instrumentation.createDumper().collectCounters().size());
    }

    @Test
    void plainPolicyRecordsPathsWithoutCountersAndBothPoliciesStopAtTheLimit() {
        OptionValues plain = OptionsParser.parseOptions(Map.of("PathProfilePolicy", "Plain"));
        PathProfileInstrumentation instrumentation = new PathProfileInstrumentation(plain);
        PathProfileHandler profiler = instrumentation.createPathProfiler(plain);
        assertInstanceOf(PlainPathProfiler.class, profiler);
        assertEquals(2, profiler.profile(branchGraph(plain)).getNumberOfPaths());
        // The plain handler records the two paths but reserves no counters, so the dumper collects
        // none.
        assertTrue(instrumentation.createDumper().collectCounters().isEmpty());

        OptionValues plainLimited = OptionsParser.parseOptions(Map.of("PathProfilePolicy", "Plain", "PathProfileMaxTotalCounters", "1"));
        instrumentation = new PathProfileInstrumentation(plainLimited);
        // The plain handler refuses the graph because its 2 paths exceed the limit of 1.
        assertNull(instrumentation.createPathProfiler(plainLimited).profile(branchGraph(plainLimited)));

        OptionValues limited = OptionsParser.parseOptions(Map.of("PathProfilePolicy", "Counting", "PathProfileMaxTotalCounters", "1"));
        instrumentation = new PathProfileInstrumentation(limited);
        profiler = instrumentation.createPathProfiler(limited);
        assertInstanceOf(CountingPathProfiler.class, profiler);
        // allocate(id, 2) fails because 2 > 1 - 0, so profile returns before it records anything,
        // as the next assertion checks.
        assertNull(profiler.profile(branchGraph(limited)));
        assertTrue(instrumentation.compilationInfo.isEmpty());
    }

    @Test
    void aGraphWithMorePathsThanALongHoldsIsNotProfiled() {
        OptionValues plain = OptionsParser.parseOptions(Map.of("PathProfilePolicy", "Plain"));
        StructuredGraph graph = newGraph(plain);
        ParameterNode x = parameter(graph);
        // 64 successive if (x < i) {} else {}: 2^64 paths
        FixedWithNextNode last = graph.start();
        for (int i = 0; i < 64; i++) {
            MergeNode merge = graph.add(new MergeNode());
            BeginNode[] branches = {graph.add(new BeginNode()), graph.add(new BeginNode())};
            for (BeginNode branch : branches) {
                EndNode end = graph.add(new EndNode());
                branch.setNext(end);
                merge.addForwardEnd(end);
            }
            last.setNext(graph.add(new IfNode(graph.addOrUnique(new IntegerLessThanNode(x, ConstantNode.forInt(i, graph))), branches[0], branches[1], 0.5)));
            last = merge;
        }
        last.setNext(graph.add(new ReturnNode(x)));
        PathProfileHandler profiler = new PathProfileInstrumentation(plain).createPathProfiler(plain);
        // countPaths memoizes per block and clamps each sum at Integer.MAX_VALUE + 1. So counting
        // stays linear in the blocks, and the graph is refused before addPaths would try to list
        // the paths one by one. The timeout fails the test if that listing ever happens.
        assertNull(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> profiler.profile(graph)));
    }

    @Test
    void iterationPathsOfALoopSteppedByAConstantAreCountedLoopPaths() {
        OptionValues options = OptionsParser.parseOptions(Map.of("PathProfilePolicy", "Counting"));
        PathProfileHandler profiler = new PathProfileInstrumentation(options).createPathProfiler(options);
        for (boolean constantStep : new boolean[]{true, false}) {
            CompilationPathInfo info = profiler.profile(loopGraph(options, constantStep));
            // Two paths from the start into the loop, two from the loop header.
            assertEquals(4, info.getNumberOfPaths());
            int counted = 0;
            for (PathEntryInfo path : info.getPaths().getValues()) {
                counted += path.isCountedLoop() ? 1 : 0;
            }
            // Only paths whose entry is the loop header carry the flag, so the two paths from the
            // start stay uncounted even with a constant step. With step n, no path is counted.
            assertEquals(constantStep ? 2 : 0, counted);
        }
    }
}

package com.oracle.graal.enterprise.pathprofile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.graalvm.collections.EconomicMap;
import org.graalvm.compiler.core.Instrumentation;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.LoopBeginNode;
import org.graalvm.compiler.nodes.LoopExitNode;
import org.graalvm.compiler.nodes.PhiNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.nodes.calc.CompareNode;
import org.graalvm.compiler.nodes.calc.SubNode;
import org.graalvm.compiler.nodes.cfg.Block;
import org.graalvm.compiler.nodes.cfg.ControlFlowGraph;
import org.graalvm.compiler.options.OptionKey;

import com.oracle.graal.enterprise.counters.CounterTable;

/**
 * Finds the paths of a compiled graph and records them, under the graph's id, in the compilation
 * information shared by all handlers of one instrumentation. A path runs without repeating a block
 * from the start of the graph or from a loop header to a block that leaves the graph or ends a loop
 * iteration; paths are numbered from 0 in the order they are found. Path {@code p} of graph
 * {@code g} is counted by the counter {@code (g, p)} of the shared counter table, if the handler
 * reserves counters.
 */
public abstract class PathProfileHandler implements Instrumentation.PathProfiler {
    public static class Options {
        /**
         * File the path profile is written to when the VM exits; none if not set.
         */
        public static final OptionKey<String> PathProfileDumpFile = new OptionKey<>(null);
    }

    /**
     * Path counts stop here, where a graph is refused, so that they never overflow.
     */
    private static final long MORE_PATHS_THAN_AN_INT = Integer.MAX_VALUE + 1L;

    protected final CounterTable<Long> pathCounters;
    protected final ConcurrentHashMap<Long, CompilationPathInfo> compilationInfo;

    protected PathProfileHandler(CounterTable<Long> pathCounters, ConcurrentHashMap<Long, CompilationPathInfo> compilationInfo) {
        this.pathCounters = pathCounters;
        this.compilationInfo = compilationInfo;
    }

    /**
     * Reserves what counting the paths of a graph needs.
     *
     * @return false if the graph can't be profiled
     */
    protected abstract boolean reservePaths(long graphId, int numberOfPaths);

    /**
     * Finds and records the paths of {@code graph}.
     *
     * @return the recorded paths, or null if the graph is not profiled
     */
    public CompilationPathInfo profile(StructuredGraph graph) {
        ControlFlowGraph cfg = ControlFlowGraph.compute(graph, true, true, true, false);
        List<Block> entries = new ArrayList<>();
        Map<Block, Long> pathsFrom = new HashMap<>();
        long numberOfPaths = 0;
        for (Block block : cfg.getBlocks()) {
            if (block == cfg.getStartBlock() || block.isLoopHeader()) {
                entries.add(block);
                numberOfPaths = Math.min(numberOfPaths + countPaths(block, pathsFrom), MORE_PATHS_THAN_AN_INT);
            }
        }
        if (numberOfPaths > Integer.MAX_VALUE || !reservePaths(graph.graphId(), (int) numberOfPaths)) {
            return null;
        }
        EconomicMap<Long, PathEntryInfo> paths = EconomicMap.create();
        for (Block entry : entries) {
            boolean countedLoop = entry.isLoopHeader() && isCountedLoop((LoopBeginNode) entry.getBeginNode());
            List<Block> trail = new ArrayList<>();
            trail.add(entry);
            addPaths(trail, countedLoop, paths);
        }
        String methodName = graph.method() != null ? graph.method().format("%H.%n(%p)") : graph.name;
        CompilationPathInfo info = new CompilationPathInfo(methodName, String.valueOf(graph.compilationId()), paths);
        compilationInfo.put(graph.graphId(), info);
        return info;
    }

    private static boolean endsPath(Block block) {
        return block.getSuccessorCount() == 0 || block.isLoopEnd();
    }

    private static long countPaths(Block block, Map<Block, Long> pathsFrom) {
        Long known = pathsFrom.get(block);
        if (known != null) {
            return known;
        }
        long count = 0;
        if (endsPath(block)) {
            count = 1;
        } else {
            for (Block successor : block.getSuccessors()) {
                count = Math.min(count + countPaths(successor, pathsFrom), MORE_PATHS_THAN_AN_INT);
            }
        }
        pathsFrom.put(block, count);
        return count;
    }

    private static void addPaths(List<Block> trail, boolean countedLoop, EconomicMap<Long, PathEntryInfo> paths) {
        Block last = trail.get(trail.size() - 1);
        if (endsPath(last)) {
            StringBuilder description = new StringBuilder();
            for (Block block : trail) {
                description.append(description.length() == 0 ? "" : " -> ").append(block);
            }
            paths.put((long) paths.size(), new PathEntryInfo(description.toString(), countedLoop));
            return;
        }
        for (Block successor : last.getSuccessors()) {
            trail.add(successor);
            addPaths(trail, countedLoop, paths);
            trail.remove(trail.size() - 1);
        }
    }

    /**
     * A loop is counted if it is left when a compare of an induction variable (a phi of the loop
     * stepped by a constant each iteration) with another value fails.
     */
    private static boolean isCountedLoop(LoopBeginNode loop) {
        for (LoopExitNode exit : loop.loopExits()) {
            if (exit.predecessor() instanceof IfNode && ((IfNode) exit.predecessor()).condition() instanceof CompareNode) {
                CompareNode compare = (CompareNode) ((IfNode) exit.predecessor()).condition();
                if (isInductionVariable(compare.getX(), loop) && compare.getY() != compare.getX() || isInductionVariable(compare.getY(), loop) && compare.getX() != compare.getY()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isInductionVariable(ValueNode value, LoopBeginNode loop) {
        if (!(value instanceof PhiNode) || ((PhiNode) value).merge() != loop) {
            return false;
        }
        ValueNode back = ((PhiNode) value).singleBackValueOrThis();
        if (back instanceof AddNode) {
            AddNode add = (AddNode) back;
            return add.getX() == value && add.getY() instanceof ConstantNode || add.getY() == value && add.getX() instanceof ConstantNode;
        }
        return back instanceof SubNode && ((SubNode) back).getX() == value && ((SubNode) back).getY() instanceof ConstantNode;
    }
}

package com.oracle.graal.enterprise.pathprofile;

import java.util.concurrent.ConcurrentHashMap;

import org.graalvm.compiler.options.EnumOptionKey;
import org.graalvm.compiler.options.OptionKey;

import com.oracle.graal.enterprise.counters.CounterTable;

/**
 * Records the paths of each graph and gives each path a counter in the shared table. A graph whose
 * paths don't fit in what is left of the table is not profiled.
 */
public class CountingPathProfiler extends PathProfileHandler {
    /**
     * Whether paths are profiled, and whether they are counted.
     */
    public enum PathProfilingPolicy {
        Disabled,
        Plain,
        Counting;

        public boolean isEnabled() {
            return this != Disabled;
        }

        public boolean isCounting() {
            return this == Counting;
        }
    }

    public static class Options {
        public static final OptionKey<PathProfilingPolicy> PathProfilePolicy = new EnumOptionKey<>(PathProfilingPolicy.Disabled);
        /**
         * Most path counters of all graphs together; under the plain policy, most paths of a graph.
         */
        public static final OptionKey<Integer> PathProfileMaxTotalCounters = new OptionKey<>(1 << 20);
    }

    public CountingPathProfiler(CounterTable<Long> pathCounters, ConcurrentHashMap<Long, CompilationPathInfo> compilationInfo) {
        super(pathCounters, compilationInfo);
    }

    @Override
    protected boolean reservePaths(long graphId, int numberOfPaths) {
        return pathCounters.allocate(graphId, numberOfPaths);
    }
}

package com.oracle.graal.enterprise.pathprofile;

import java.util.concurrent.ConcurrentHashMap;

import com.oracle.graal.enterprise.counters.CounterTable;

/**
 * Records the paths of each graph without counting them. A graph with more paths than the counter
 * table could hold is not profiled.
 */
public class PlainPathProfiler extends PathProfileHandler {
    public PlainPathProfiler(CounterTable<Long> pathCounters, ConcurrentHashMap<Long, CompilationPathInfo> compilationInfo) {
        super(pathCounters, compilationInfo);
    }

    @Override
    protected boolean reservePaths(long graphId, int numberOfPaths) {
        return numberOfPaths <= pathCounters.getMaxTotalCounters();
    }
}

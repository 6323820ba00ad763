/*
 * Holds, for one compiled graph, its method name, its compilation id as a string, and its paths
 * keyed by path id.
 */
package com.oracle.graal.enterprise.pathprofile;

import org.graalvm.collections.EconomicMap;

/**
 * The paths of one compiled graph, by path id, and the compilation they come from.
 */
public final class CompilationPathInfo {
    private final String methodName;
    private final String compilationId;
    private final EconomicMap<Long, PathEntryInfo> paths;

    /**
     * The map is stored as given, so later changes to it show through getPaths and
     * getNumberOfPaths.
     */
    public CompilationPathInfo(String methodName, String compilationId, EconomicMap<Long, PathEntryInfo> paths) {
        this.methodName = methodName;
        this.compilationId = compilationId;
        this.paths = paths;
    }

    public long getNumberOfPaths() {
        // The size of the map; ids run from 0 to this count minus one, as PathProfileHandler
        // numbers them.
        return paths.size();
    }

    public String getMethodName() {
        return methodName;
    }

    public String getCompilationId() {
        return compilationId;
    }

    public EconomicMap<Long, PathEntryInfo> getPaths() {
        return paths;
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.options.OptionValues;

/** The runtime's instrumentation; with path profiling on, the host asks it for a path profiler in each compilation. */
public interface Instrumentation {
    /** Records the paths of a compiled graph. */
    interface PathProfiler {
        Object profile(StructuredGraph graph);
    }

    PathProfiler createPathProfiler(OptionValues options);
}

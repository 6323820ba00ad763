/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.common;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.phases.Phase;

/** Host phase for divisions by constants; the stand-in leaves the graph as it is. */
public class OptimizeDivPhase extends Phase {
    @Override
    protected void run(StructuredGraph graph) {
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases;

import org.graalvm.compiler.nodes.StructuredGraph;

/** A phase that needs no context. */
public abstract class Phase extends BasePhase<Object> {
    protected Phase() {
    }

    public final void apply(StructuredGraph graph) {
        apply(graph, true);
    }

    public final void apply(StructuredGraph graph, boolean dumpGraph) {
        apply(graph, null, dumpGraph);
    }

    protected abstract void run(StructuredGraph graph);

    @Override
    protected final void run(StructuredGraph graph, Object context) {
        run(graph);
    }
}

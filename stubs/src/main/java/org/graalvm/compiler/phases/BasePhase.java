/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases;

import org.graalvm.compiler.nodes.StructuredGraph;

/** A transformation of a graph; {@link #apply} runs it. */
public abstract class BasePhase<C> {
    protected BasePhase() {
    }

    public final void apply(StructuredGraph graph, C context) {
        apply(graph, context, true);
    }

    public final void apply(StructuredGraph graph, C context, boolean dumpGraph) {
        // This only runs the phase and records its stage, and dumpGraph is ignored; the host also
        // times, dumps and verifies the graph around the run.
        run(graph, context);
        updateGraphState(graph);
    }

    /** Records the stage a graph has reached once this phase ran; most phases change nothing. */
    protected void updateGraphState(StructuredGraph graph) {
    }

    protected abstract void run(StructuredGraph graph, C context);

    public CharSequence getName() {
        String name = getClass().getSimpleName();
        return name.endsWith("Phase") && name.length() > 5 ? name.substring(0, name.length() - 5) : name;
    }

    public float codeSizeIncrease() {
        return 1.25f;
    }

    public boolean checkContract() {
        return false;
    }

    @Override
    public String toString() {
        return getName().toString();
    }
}

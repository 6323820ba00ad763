/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.graph;

import java.util.List;

import org.graalvm.compiler.nodes.AbstractMergeNode;

/** A state carried along the control flow: copied where it splits, merged where it joins. */
public abstract class MergeableState<T> implements Cloneable {

    /**
     * Graal's class also declares loopBegin, loopEnds and afterSplit hooks, which this stub lacks.
     */
    @Override
    public abstract T clone();

    /**
     * Merges the states that reach the other ends of the merge into this one, which reached the
     * first end.
     */
    public abstract boolean merge(AbstractMergeNode merge, List<T> withStates);
}

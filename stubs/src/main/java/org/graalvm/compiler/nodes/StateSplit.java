/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

/** A node that may carry the frame state after it. */
public interface StateSplit extends NodeWithState {
    FrameState stateAfter();

    void setStateAfter(FrameState x);

    boolean hasSideEffect();
}

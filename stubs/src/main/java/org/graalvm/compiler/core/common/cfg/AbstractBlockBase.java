/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.common.cfg;

import java.util.ArrayList;
import java.util.List;

/** A basic block: its id (reverse postorder), edges, dominator tree position and innermost loop. */
public abstract class AbstractBlockBase<T extends AbstractBlockBase<T>> {
    protected int id;
    protected T[] successors;
    protected T[] predecessors;
    protected T dominator;
    protected final List<T> dominated = new ArrayList<>();
    protected int domDepth;
    protected Loop<T> loop;
    protected T postdominator;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public T[] getSuccessors() {
        return successors;
    }

    public T[] getPredecessors() {
        return predecessors;
    }

    public int getSuccessorCount() {
        return successors.length;
    }

    public T getFirstSuccessor() {
        return successors[0];
    }

    public T getDominator() {
        return dominator;
    }

    /** The dominator distance steps up the dominator tree; 0 gives this block itself. */
    @SuppressWarnings("unchecked")
    public T getDominator(int distance) {
        T result = (T) this;
        for (int i = 0; i < distance; i++) {
            result = result.getDominator();
        }
        return result;
    }

    public List<T> getDominated() {
        return dominated;
    }

    public int getDominatorDepth() {
        return domDepth;
    }

    public Loop<T> getLoop() {
        return loop;
    }

    public int getLoopDepth() {
        return loop == null ? 0 : loop.getDepth();
    }

    public T getPostdominator() {
        return postdominator;
    }

    @Override
    public String toString() {
        return "B" + id;
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.common.cfg;

import java.util.ArrayList;
import java.util.List;

/** A natural loop: its header, its blocks (the header first), exits and enclosing loop. */
public abstract class Loop<T extends AbstractBlockBase<T>> {
    private final Loop<T> parent;
    private final List<Loop<T>> children = new ArrayList<>();
    private final int depth;
    private final int index;
    private final T header;
    private final List<T> blocks = new ArrayList<>();
    private final List<T> exits = new ArrayList<>();

    protected Loop(Loop<T> parent, int index, T header) {
        this.parent = parent;
        this.depth = parent == null ? 1 : parent.depth + 1;
        this.index = index;
        this.header = header;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public Loop<T> getParent() {
        return parent;
    }

    public int getDepth() {
        return depth;
    }

    public T getHeader() {
        return header;
    }

    public List<T> getBlocks() {
        return blocks;
    }

    public List<T> getLoopExits() {
        return exits;
    }

    @Override
    public String toString() {
        return "loop " + index + " depth " + depth + " header " + header;
    }
}

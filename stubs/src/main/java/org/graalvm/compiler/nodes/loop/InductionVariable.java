/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.loop;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;

/** A value of a loop that changes by a fixed stride on each iteration. */
public abstract class InductionVariable {
    public enum Direction {
        Up,
        Down
    }

    protected final LoopEx loop;

    protected InductionVariable(LoopEx loop) {
        this.loop = loop;
    }

    public LoopEx getLoop() {
        return loop;
    }

    public StructuredGraph graph() {
        return loop.loopBegin().graph();
    }

    /** Up or Down for a constant stride of that sign, null when the stride is unknown or zero. */
    public abstract Direction direction();

    public abstract ValueNode valueNode();

    public abstract ValueNode initNode();

    public abstract ValueNode strideNode();

    public boolean isConstantStride() {
        return strideNode().isJavaConstant();
    }

    public long constantStride() {
        return strideNode().asJavaConstant().asLong();
    }
}

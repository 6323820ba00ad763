/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeClass;

/** A fixed node followed by exactly one other fixed node. */
public abstract class FixedWithNextNode extends FixedNode {
    @Successor protected FixedNode next;

    protected FixedWithNextNode(NodeClass<? extends FixedWithNextNode> c, Stamp stamp) {
        super(c, stamp);
    }

    public FixedNode next() {
        return next;
    }

    public void setNext(FixedNode x) {
        updatePredecessor(next, x);
        next = x;
    }

    @Override
    public FixedWithNextNode asNode() {
        return this;
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeClass;

/** A node with a place in the control flow. */
public abstract class FixedNode extends ValueNode implements FixedNodeInterface {
    protected FixedNode(NodeClass<? extends FixedNode> c, Stamp stamp) {
        super(c, stamp);
    }

    @Override
    public FixedNode asNode() {
        return this;
    }
}

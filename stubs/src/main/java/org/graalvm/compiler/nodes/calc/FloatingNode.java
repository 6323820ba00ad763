/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.calc;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodes.ValueNode;

/** A node with no place in the control flow; equal floating nodes are merged by value numbering. */
public abstract class FloatingNode extends ValueNode implements Node.ValueNumberable {
    protected FloatingNode(NodeClass<? extends FloatingNode> c, Stamp stamp) {
        super(c, stamp);
    }

    @Override
    public FloatingNode asNode() {
        return this;
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeClass;

/** A fixed node after which control does not go on. */
public abstract class ControlSinkNode extends FixedNode {
    protected ControlSinkNode(NodeClass<? extends ControlSinkNode> c, Stamp stamp) {
        super(c, stamp);
    }
}

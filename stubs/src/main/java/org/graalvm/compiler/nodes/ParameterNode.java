/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.graph.IterableNodeType;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.calc.FloatingNode;

/** The value of a method parameter. */
@NodeInfo(nameTemplate = "P({p#index})", cycles = NodeCycles.CYCLES_0, size = NodeSize.SIZE_0)
public final class ParameterNode extends FloatingNode implements IterableNodeType {
    public static final NodeClass<ParameterNode> TYPE = NodeClass.create(ParameterNode.class);

    private final int index;

    public ParameterNode(int index, StampPair stamp) {
        // Only the trusted stamp is kept in this stub; the compiler's node also keeps the
        // unchecked stamp of the pair.
        super(TYPE, stamp.getTrustedStamp());
        this.index = index;
    }

    public int index() {
        return index;
    }

    @Override
    public String toString(org.graalvm.compiler.nodeinfo.Verbosity verbosity) {
        return super.toString(verbosity) + "(" + index + ")";
    }
}

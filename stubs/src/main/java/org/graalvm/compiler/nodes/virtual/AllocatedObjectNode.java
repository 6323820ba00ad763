/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.virtual;

import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.calc.FloatingNode;

/** The object a commit allocation node allocated for one of its virtual objects. */
@NodeInfo
public final class AllocatedObjectNode extends FloatingNode {
    /**
     * Unlike the host class, this stub does not implement Virtualizable, so escape analysis finds
     * no virtualize method on it.
     */
    public static final NodeClass<AllocatedObjectNode> TYPE = NodeClass.create(AllocatedObjectNode.class);

    @Input VirtualObjectNode virtualObject;
    @OptionalInput(InputType.Extension) CommitAllocationNode commit;

    public AllocatedObjectNode(VirtualObjectNode virtualObject) {
        super(TYPE, virtualObject.stamp(NodeView.DEFAULT));
        this.virtualObject = virtualObject;
    }

    public VirtualObjectNode getVirtualObject() {
        return virtualObject;
    }

    public CommitAllocationNode getCommit() {
        return commit;
    }

    public void setCommit(CommitAllocationNode x) {
        updateUsages(commit, x);
        commit = x;
    }
}

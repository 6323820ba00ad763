/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.virtual;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.ValueNode;

/**
 * Allocates its virtual objects at once. The values hold the entries of all virtual objects, one
 * object after the other.
 */
@NodeInfo(allowedUsageTypes = InputType.Extension)
public final class CommitAllocationNode extends FixedWithNextNode {
    public static final NodeClass<CommitAllocationNode> TYPE = NodeClass.create(CommitAllocationNode.class);

    @Input NodeInputList<VirtualObjectNode> virtualObjects = new NodeInputList<>(this);
    @OptionalInput NodeInputList<ValueNode> values = new NodeInputList<>(this);
    private final List<Integer> lockCounts = new ArrayList<>();
    private final List<Boolean> ensureVirtual = new ArrayList<>();

    public CommitAllocationNode() {
        super(TYPE, StampFactory.forVoid());
    }

    public List<VirtualObjectNode> getVirtualObjects() {
        return virtualObjects;
    }

    public List<ValueNode> getValues() {
        return values;
    }

    public List<Boolean> getEnsureVirtual() {
        return ensureVirtual;
    }

    /** Records the locks held on the next virtual object. */
    public void addLocks(List<? extends ValueNode> locks) {
        // Only the number of locks is kept, while the host also stores the lock nodes themselves
        // as inputs.
        lockCounts.add(locks.size());
    }

    /** True if the lists line up: one lock and ensure-virtual entry per object, all entries given. */
    public boolean verify() {
        int entries = 0;
        for (VirtualObjectNode virtual : virtualObjects) {
            entries += virtual.entryCount();
        }
        // A mismatch gives false here, where the host's verify fails with a verification error.
        return values.size() == entries && lockCounts.size() == virtualObjects.size() && ensureVirtual.size() == virtualObjects.size();
    }
}

/*
 * Marks a plain write as a member of a write group through an association edge to the group's end
 * node. Code emitting barriers can ask isGrouped and getGroup to place the barrier after the group
 * instead of after this write.
 */
package com.oracle.graal.enterprise.memory;

import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.memory.WriteNode;
import org.graalvm.compiler.nodes.memory.address.AddressNode;
import org.graalvm.word.LocationIdentity;

/**
 * A write that may belong to a group of writes emitted together (see {@link WriteGroupNode}); a
 * grouped write's barrier comes after the group, not after the write.
 */
@NodeInfo
public class GroupedWriteNode extends WriteNode {
    /**
     * The node class of this write subtype, passed to the WriteNode constructor so the graph sees
     * the extra group edge.
     */
    public static final NodeClass<GroupedWriteNode> TYPE = NodeClass.create(GroupedWriteNode.class);

    /**
     * An association input: it links the write to its group without a data or memory dependency,
     * and it is null when the write stands alone.
     */
    @OptionalInput(InputType.Association) WriteGroupNode group;

    public GroupedWriteNode(AddressNode address, LocationIdentity location, ValueNode value, BarrierType barrierType, WriteGroupNode group) {
        super(TYPE, address, location, value, barrierType);
        // A null group makes an ordinary ungrouped write.
        this.group = group;
    }

    public boolean isGrouped() {
        // False exactly when the node was built without a group or the edge was cleared.
        return group != null;
    }

    public WriteGroupNode getGroup() {
        return group;
    }
}

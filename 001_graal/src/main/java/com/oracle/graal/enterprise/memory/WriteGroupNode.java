/*
 * Marks, as a fixed node with void stamp, where a group of writes ends.
 */
package com.oracle.graal.enterprise.memory;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.FixedWithNextNode;

/**
 * The end of a group of writes emitted together; the write barriers of the group's writes follow
 * right after it.
 */
@NodeInfo
public class WriteGroupNode extends FixedWithNextNode {
    public static final NodeClass<WriteGroupNode> TYPE = NodeClass.create(WriteGroupNode.class);

    public WriteGroupNode() {
        // The node produces no value, hence the void stamp.
        super(TYPE, StampFactory.forVoid());
    }
}

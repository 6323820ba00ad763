/*
 * Declares the graph node for an array allocation whose elements are then set with vector stores.
 * It carries an array stamp, the vector value that sets how many lanes are stored, the byte offset
 * of the first element, and the element width.
 */
package com.oracle.graal.enterprise.arrayfill;

import com.oracle.graal.enterprise.compiler.arrays.ArrayStamp;
import com.oracle.graal.enterprise.vectornodes.GraphValue;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.java.AbstractNewArrayNode;

/**
 * An array allocation that sets its elements with vector stores: {@code elementSize}-byte
 * elements from {@code baseOffset}, as many as the lanes of {@code size} hold.
 */
@NodeInfo
public class NewArrayFillNode extends AbstractNewArrayNode {
    public static final NodeClass<NewArrayFillNode> TYPE = NodeClass.create(NewArrayFillNode.class);

    /**
     * Kept apart from the node's own stamp, which goes to the allocation itself.
     */
    private final ArrayStamp arrayStamp;
    /**
     * An input edge, so the graph keeps this vector value alive and rewires it when it is
     * replaced.
     */
    @Input GraphValue size;
    /**
     * Counted in bytes from the array's start.
     */
    private final int baseOffset;
    private final int elementSize;

    public NewArrayFillNode(ArrayStamp arrayStamp, Stamp stamp, GraphValue size, ValueNode length, int baseOffset, int elementSize) {
        // The length becomes the allocation's own length input.
        super(TYPE, stamp, length, true);
        this.arrayStamp = arrayStamp;
        this.size = size;
        this.baseOffset = baseOffset;
        this.elementSize = elementSize;
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.virtual.nodes;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.VirtualState;
import org.graalvm.compiler.nodes.virtual.VirtualObjectNode;

/** The entries of a virtual object at a frame state. */
@NodeInfo(allowedUsageTypes = InputType.State)
public final class VirtualObjectState extends VirtualState {
    public static final NodeClass<VirtualObjectState> TYPE = NodeClass.create(VirtualObjectState.class);

    @Input VirtualObjectNode object;
    @OptionalInput NodeInputList<ValueNode> values;

    /**
     * No check that values holds one entry per entry of the object, which the host's constructor
     * asserts.
     */
    public VirtualObjectState(VirtualObjectNode object, ValueNode[] values) {
        super(TYPE, StampFactory.forVoid());
        this.object = object;
        this.values = new NodeInputList<>(this, values);
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.virtual.nodes;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.VirtualState;
import org.graalvm.compiler.nodes.virtual.VirtualObjectNode;

/** Says that a virtual object is allocated at a frame state, as the given value. */
@NodeInfo(allowedUsageTypes = InputType.State)
public final class MaterializedObjectState extends VirtualState {
    public static final NodeClass<MaterializedObjectState> TYPE = NodeClass.create(MaterializedObjectState.class);

    @Input VirtualObjectNode object;
    @Input ValueNode materializedValue;

    public MaterializedObjectState(VirtualObjectNode object, ValueNode materializedValue) {
        super(TYPE, StampFactory.forVoid());
        this.object = object;
        this.materializedValue = materializedValue;
    }
}

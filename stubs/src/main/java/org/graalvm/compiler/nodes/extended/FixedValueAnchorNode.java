/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.extended;

import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;

/** Gives a value a fixed place: users of the anchor see the value only after this point. */
@NodeInfo
public final class FixedValueAnchorNode extends FixedWithNextNode {
    public static final NodeClass<FixedValueAnchorNode> TYPE = NodeClass.create(FixedValueAnchorNode.class);

    @Input ValueNode object;

    public FixedValueAnchorNode(ValueNode object) {
        super(TYPE, object.stamp(NodeView.DEFAULT));
        this.object = object;
    }

    public ValueNode getOriginalNode() {
        return object;
    }
}

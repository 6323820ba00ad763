/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.nodeinfo.NodeInfo;

/** A phi of data values. */
@NodeInfo(nameTemplate = "Phi({i#values})")
public class ValuePhiNode extends PhiNode {
    public static final NodeClass<ValuePhiNode> TYPE = NodeClass.create(ValuePhiNode.class);

    @Input protected NodeInputList<ValueNode> values;

    public ValuePhiNode(Stamp stamp, AbstractMergeNode merge) {
        this(TYPE, stamp, merge);
    }

    protected ValuePhiNode(NodeClass<? extends ValuePhiNode> c, Stamp stamp, AbstractMergeNode merge) {
        super(c, stamp, merge);
        this.values = new NodeInputList<>(this);
    }

    public ValuePhiNode(Stamp stamp, AbstractMergeNode merge, ValueNode... values) {
        this(TYPE, stamp, merge, values);
    }

    protected ValuePhiNode(NodeClass<? extends ValuePhiNode> c, Stamp stamp, AbstractMergeNode merge, ValueNode[] values) {
        super(c, stamp, merge);
        this.values = new NodeInputList<>(this, values);
    }

    @Override
    public NodeInputList<ValueNode> values() {
        return values;
    }

    /** A phi of this stamp on another merge, added without values. */
    public PhiNode duplicateOn(AbstractMergeNode newMerge) {
        return graph().addWithoutUnique(new ValuePhiNode(stamp(NodeView.DEFAULT), newMerge));
    }

    /** The meet of the values' stamps, ignoring the phi itself. */
    @Override
    public boolean inferStamp() {
        Stamp result = null;
        for (ValueNode v : values) {
            if (v != null && v != this) {
                result = result == null ? v.stamp(NodeView.DEFAULT) : result.meet(v.stamp(NodeView.DEFAULT));
            }
        }
        // This stub sets the stamp to the plain meet of the inputs, while Graal's ValuePhiNode
        // also joins that meet with the phi's current stamp when the two are compatible.
        return result != null && updateStamp(result);
    }
}

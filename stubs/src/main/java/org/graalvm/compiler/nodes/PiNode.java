/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.calc.FloatingNode;
import org.graalvm.compiler.nodes.extended.GuardingNode;

/** A value with a sharper stamp, valid where its guard holds. */
@NodeInfo(cycles = NodeCycles.CYCLES_0, size = NodeSize.SIZE_0)
public class PiNode extends FloatingNode implements ValueProxy {
    public static final NodeClass<PiNode> TYPE = NodeClass.create(PiNode.class);

    @Input ValueNode object;
    @OptionalInput(InputType.Guard) GuardingNode guard;
    protected final Stamp piStamp;

    public PiNode(ValueNode object, Stamp stamp, ValueNode guard) {
        this(TYPE, object, stamp, (GuardingNode) guard);
    }

    protected PiNode(NodeClass<? extends PiNode> c, ValueNode object, Stamp stamp, GuardingNode guard) {
        super(c, stamp.join(object.stamp(NodeView.DEFAULT)));
        this.object = object;
        this.guard = guard;
        this.piStamp = stamp;
    }

    public static ValueNode create(ValueNode object, Stamp stamp, ValueNode guard) {
        // The stub folds only when the object's stamp is already as sharp as the join; the
        // compiler's create canonicalizes further before making a new PiNode.
        if (object.stamp(NodeView.DEFAULT).equals(object.stamp(NodeView.DEFAULT).join(stamp))) {
            return object;
        }
        return new PiNode(object, stamp, guard);
    }

    public ValueNode object() {
        return object;
    }

    @Override
    public ValueNode getOriginalNode() {
        return object;
    }

    public GuardingNode getGuard() {
        return guard;
    }

    @Override
    public boolean inferStamp() {
        return updateStamp(piStamp.join(object.stamp(NodeView.DEFAULT)));
    }
}

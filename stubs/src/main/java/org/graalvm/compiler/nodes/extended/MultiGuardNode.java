/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.extended;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.FloatingNode;

/** One guard that holds where all of its guards hold. */
@NodeInfo(allowedUsageTypes = InputType.Guard)
public final class MultiGuardNode extends FloatingNode implements GuardingNode {
    public static final NodeClass<MultiGuardNode> TYPE = NodeClass.create(MultiGuardNode.class);

    @Input(InputType.Guard) NodeInputList<ValueNode> guards;

    public MultiGuardNode(ValueNode... guards) {
        super(TYPE, StampFactory.forVoid());
        this.guards = new NodeInputList<>(this, guards);
    }

    /**
     * Adds guard to a MultiGuardNode and returns it; a null first guard gives the added guard
     * itself, and any other first guard is combined with the added one in a new node.
     */
    public static GuardingNode addGuard(GuardingNode first, GuardingNode guard) {
        if (first == null) {
            return guard;
        }
        // In this stub a null added guard throws a NullPointerException when it reaches asNode(),
        // whether or not the first guard is a MultiGuardNode; Graal's addGuard returns the first
        // guard unchanged.
        if (first instanceof MultiGuardNode) {
            ((MultiGuardNode) first).guards.add(guard.asNode());
            return first;
        }
        return first.asNode().graph().addWithoutUnique(new MultiGuardNode(first.asNode(), guard.asNode()));
    }
}

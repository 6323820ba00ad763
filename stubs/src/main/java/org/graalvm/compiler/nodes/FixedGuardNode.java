/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.extended.GuardingNode;

import jdk.vm.ci.meta.DeoptimizationAction;
import jdk.vm.ci.meta.DeoptimizationReason;
import jdk.vm.ci.meta.SpeculationLog;

/**
 * Deoptimizes unless its condition holds (or, when negated, unless it does not hold); the code
 * after it may rely on that.
 */
@NodeInfo(allowedUsageTypes = {InputType.Guard, InputType.Anchor})
public final class FixedGuardNode extends FixedWithNextNode implements GuardingNode, DeoptimizingNode {
    public static final NodeClass<FixedGuardNode> TYPE = NodeClass.create(FixedGuardNode.class);

    @Input(InputType.Condition) LogicNode condition;
    private final DeoptimizationReason reason;
    // Action and speculation are kept but cannot be read in this stub; the compiler's class
    // returns them from getAction and getSpeculation.
    private final DeoptimizationAction action;
    private final SpeculationLog.Speculation speculation;
    private final boolean negated;

    public FixedGuardNode(LogicNode condition, DeoptimizationReason reason, DeoptimizationAction action, SpeculationLog.Speculation speculation, boolean negated) {
        super(TYPE, StampFactory.forVoid());
        this.condition = condition;
        this.reason = reason;
        this.action = action;
        this.speculation = speculation;
        this.negated = negated;
    }

    public LogicNode condition() {
        return condition;
    }

    public LogicNode getCondition() {
        return condition;
    }

    public boolean isNegated() {
        return negated;
    }

    public DeoptimizationReason getReason() {
        return reason;
    }

    @Override
    public boolean canDeoptimize() {
        return true;
    }

    @Override
    public FixedGuardNode asNode() {
        return this;
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.calc.FloatingNode;

/** A condition; used by branches, guards and conditional values. */
@NodeInfo(allowedUsageTypes = {InputType.Condition})
public abstract class LogicNode extends FloatingNode {
    public static final NodeClass<LogicNode> TYPE = NodeClass.create(LogicNode.class);

    protected LogicNode(NodeClass<? extends LogicNode> c) {
        super(c, StampFactory.forVoid());
    }

    public boolean isTautology() {
        return this instanceof LogicConstantNode && ((LogicConstantNode) this).getValue();
    }

    public boolean isContradiction() {
        return this instanceof LogicConstantNode && !((LogicConstantNode) this).getValue();
    }

    public static LogicNode and(LogicNode a, LogicNode b, double shortCircuitProbability) {
        return and(a, false, b, false, shortCircuitProbability);
    }

    public static LogicNode and(LogicNode a, boolean negateA, LogicNode b, boolean negateB, double shortCircuitProbability) {
        StructuredGraph graph = a.graph();
        ShortCircuitOrNode notAorNotB = graph.unique(new ShortCircuitOrNode(a, !negateA, b, !negateB, shortCircuitProbability));
        return graph.unique(new LogicNegationNode(notAorNotB));
    }

    public static LogicNode or(LogicNode a, LogicNode b, double shortCircuitProbability) {
        return a.graph().unique(new ShortCircuitOrNode(a, false, b, false, shortCircuitProbability));
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import java.util.Iterator;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.Position;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.calc.FloatingNode;

import jdk.vm.ci.meta.TriState;

/** A condition; used by branches, guards and conditional values. */
@NodeInfo(allowedUsageTypes = {InputType.Condition})
public abstract class LogicNode extends FloatingNode {
    protected LogicNode(NodeClass<? extends LogicNode> c) {
        super(c, StampFactory.forVoid());
    }

    /**
     * What {@code other} gives where this condition holds (fails, if {@code thisNegated}), as far
     * as it follows from the two conditions alone.
     */
    public TriState implies(boolean thisNegated, LogicNode other) {
        if (other == this) {
            return TriState.get(!thisNegated);
        }
        if (other instanceof LogicNegationNode) {
            TriState negated = implies(thisNegated, ((LogicNegationNode) other).getValue());
            return negated.isKnown() ? TriState.get(!negated.toBoolean()) : negated;
        }
        return TriState.UNKNOWN;
    }

    /**
     * True when this condition and {@code other} compute the same from the same values: equal
     * nodes whose inputs are the same nodes or again equal, where inputs of the {@code limit} type
     * are not compared.
     */
    public boolean recursivelyDataFlowEqualsUpTo(LogicNode other, InputType limit) {
        return dataFlowEqualsUpTo(this, other, limit);
    }

    private static boolean dataFlowEqualsUpTo(Node a, Node b, InputType limit) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a instanceof FixedNode || a instanceof PhiNode || !a.valueEquals(b)) {
            return false;
        }
        Iterator<Position> positions = b.inputPositions().iterator();
        for (Position position : a.inputPositions()) {
            if (!positions.hasNext()) {
                return false;
            }
            Position otherPosition = positions.next();
            if (position.getInputType() != limit && !dataFlowEqualsUpTo(position.get(a), otherPosition.get(b), limit)) {
                return false;
            }
        }
        return !positions.hasNext();
    }
}

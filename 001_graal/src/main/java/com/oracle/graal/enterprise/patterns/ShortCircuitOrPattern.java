/*
 * Recognizes short-circuit OR nodes whose operands compute only from floating values, and turns a
 * chain of such ORs into one test over a vector of the conditions. matchComponent accepts a node
 * as a two-input match after flooding the value inputs beneath its operands. matchGroup never
 * builds a Replacement, so the rewrite goes through the Transform methods. isApplicable checks
 * that the nodes form a right-nested chain with consistent negation, and rewrite emits a negated
 * mask test over the vector input.
 */
package com.oracle.graal.enterprise.patterns;

import com.oracle.graal.enterprise.matching.Match;
import com.oracle.graal.enterprise.matching.Pattern;
import com.oracle.graal.enterprise.matching.Replacement;
import com.oracle.graal.enterprise.matching.Transform;
import com.oracle.graal.enterprise.vectorcore.VectorCostModel;
import com.oracle.graal.enterprise.vectorplugins.MaskNode;
import com.oracle.graal.enterprise.vectorplugins.VectorStamp;

import java.util.Collections;
import java.util.List;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.NodeFlood;
import org.graalvm.compiler.graph.Position;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodes.LogicNegationNode;
import org.graalvm.compiler.nodes.LogicNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ShortCircuitOrNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.FloatingNode;

public class ShortCircuitOrPattern extends Pattern<Match> implements Transform {

    public ShortCircuitOrPattern() {
        super(Match.class);
    }

    @Override
    public Match matchComponent(Node component, VectorCostModel costModel) {
        // The node class is compared exactly, so subclasses of ShortCircuitOrNode are not matched.
        if (component.getNodeClass() == ShortCircuitOrNode.TYPE) {
            ShortCircuitOrNode shortCircuitOrNode = (ShortCircuitOrNode) component;

            // Floods from both operands through Value inputs only; the first Value input that is
            // not a FloatingNode stops the search and rejects the node.
            NodeFlood flood = new NodeFlood(component.graph());
            flood.add(shortCircuitOrNode.getX());
            flood.add(shortCircuitOrNode.getY());
            boolean fixedInput = false;
            forPredecessors:
            for (Node current : flood) {
                for (Position input : current.inputPositions()) {
                    if (input.getInputType() == InputType.Value) {
                        Node value = input.get(current);
                        if (value instanceof FloatingNode) {
                            flood.add(value);
                            continue;
                        }
                        fixedInput = true;
                        break forPredecessors;
                    }
                }
            }
            if (fixedInput) {
                return null; // a value input within the chain is not floating
            }

            // Arity 2, with the node's current inputs as the match inputs.
            return new Match(this, 2, component.inputs().snapshot(), Collections.singletonList(component));
        } else {
            return null;
        }
    }

    @Override
    public Replacement matchGroup(List<? extends Match> matches, VectorCostModel costModel) {
        // Returns null for every group.
        return null;
    }

    private static NodeClass<?>[] nodeTypes = new NodeClass<?>[]{ShortCircuitOrNode.TYPE};

    @Override
    public NodeClass<?>[] getNodeClasses() {
        return nodeTypes;
    }

    @Override
    public String toString() {
        return "ShortCircuitOr";
    }

    @Override
    public boolean isApplicable(VectorCostModel costModel, List<Node> nodes) {
        if (!(nodes.get(0) instanceof ShortCircuitOrNode)) {
            return false;
        }

        // The first node's X negation sets the polarity that every node in the chain must share.
        boolean negated = ((ShortCircuitOrNode) nodes.get(0)).isXNegated();
        // all but the last element (for the last we have to handle Y negation)
        for (int i = 0; i < nodes.size() - 1; i++) {
            if (!(nodes.get(i) instanceof ShortCircuitOrNode)) {
                return false;
            }
            ShortCircuitOrNode current = (ShortCircuitOrNode) nodes.get(i);
            // Each inner node must pass its result on as the next node's Y, unnegated, so the
            // nodes form a chain like x0 || (x1 || (x2 || y)).
            if (current.isXNegated() != negated || current.isYNegated() || current.getY() != nodes.get(i + 1)) {
                return false;
            }
        }

        if (!(nodes.get(nodes.size() - 1) instanceof ShortCircuitOrNode)) {
            return false;
        }
        ShortCircuitOrNode last = (ShortCircuitOrNode) nodes.get(nodes.size() - 1);
        // The last node's Y is an operand of its own, so it must carry the same negation as every
        // X.
        if (last.isXNegated() != negated || last.isYNegated() != negated) {
            return false;
        }
        return true;
    }

    @Override
    public ValueNode rewrite(VectorCostModel costModel, StructuredGraph graph, List<Node> nodes, ValueNode input) {
        assert input.stamp(NodeView.DEFAULT) instanceof VectorStamp : "Can only reduce values with a SimdStamp";
        VectorStamp vectorStamp = (VectorStamp) input.stamp(NodeView.DEFAULT);
        assert vectorStamp.getLength() > 1 : "Reduction requires at least two elements";

        final LogicNode node;
        // With no negation, the OR is false only when every condition is false, so the result
        // negates an all-zeros mask test. With every operand negated, it is false only when every
        // condition is true, so it negates an all-ones test.
        if (((ShortCircuitOrNode) nodes.get(0)).isXNegated()) {
            node = LogicNegationNode.create(new MaskNode(input, MaskNode.MaskKind.ALL_ONES));
        } else {
            node = LogicNegationNode.create(new MaskNode(input, MaskNode.MaskKind.ALL_ZEROS));
        }
        return (ValueNode) graph.addOrUniqueWithInputs(node);
    }
}

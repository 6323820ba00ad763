/*
 * Matches floating-point add and subtract nodes and accepts groups that alternate subtract, add,
 * subtract and so on, so the group can become a single AddSubNode. matchComponent goes through
 * matchAddSub, which yields one AddSubMatch per node recording whether that node adds or
 * subtracts. matchGroup checks the alternation and returns a Replacement that builds the combined
 * node from two input ports.
 */
package com.oracle.graal.enterprise.patterns2;

import com.oracle.graal.enterprise.matching.Match;
import com.oracle.graal.enterprise.matching.Pattern;
import com.oracle.graal.enterprise.matching.Replacement;
import com.oracle.graal.enterprise.vectorcore.VectorCostModel;
import com.oracle.graal.enterprise.vector2.AddSubNode;

import java.util.Collections;
import java.util.List;

import org.graalvm.compiler.core.common.type.FloatStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.nodes.calc.SubNode;

public class AddSubPattern extends Pattern {
    /**
     * The node classes reported through getNodeClasses, and with them the classes matchesNodeClass
     * accepts.
     */
    private static NodeClass<?>[] nodeClasses = new NodeClass<?>[]{AddNode.TYPE, SubNode.TYPE};

    public AddSubPattern() {
        super(AddSubMatch.class);
    }

    private static enum AddSubOp {
        Add,
        Sub;

        /**
         * Enum.valueOf throws IllegalArgumentException for any name other than Add or Sub.
         */
        public static AddSubOp parse(String v) {
            return Enum.valueOf(AddSubOp.class, v);
        }

        /**
         * Flips the operation; matchGroup uses it to compute the op expected at the next position.
         */
        private AddSubOp inverse() {
            switch (this) {
                case Add:
                    return AddSubOp.Sub;
                case Sub:
                    return AddSubOp.Add;
            }
            throw GraalError.shouldNotReachHere();
        }
    }

    public static class AddSubMatch extends Match {
        private final AddSubOp op;

        public AddSubMatch(AddSubPattern pattern, AddSubOp op, List<Node> inputs, List<Node> nodes) {
            // The arity is fixed at 3 for every add/sub match.
            super(pattern, 3, inputs, nodes);
            this.op = op;
        }
    }

    public AddSubMatch matchAddSub(Node n, VectorCostModel costModel) {
        // Rejects everything but add and sub nodes before the ValueNode cast below.
        if (n.getNodeClass() != AddNode.TYPE && n.getNodeClass() != SubNode.TYPE) {
            return null;
        }

        ValueNode vn = (ValueNode) n;
        Stamp nodeStamp = vn.stamp(NodeView.DEFAULT);
        // Integer adds and subtracts have integer stamps and are rejected; only float and double
        // values match.
        if (!(nodeStamp instanceof FloatStamp)) {
            return null;
        }

        AddSubOp op;
        if (n instanceof AddNode) {
            op = AddSubOp.Add;
        } else if (n instanceof SubNode) {
            op = AddSubOp.Sub;
        } else {
            return null;
        }

        // Records the node's current inputs as a list and covers only this one node.
        return new AddSubMatch(AddSubPattern.this, op, n.inputs().snapshot(), Collections.singletonList(n));
    }

    @Override
    public Replacement matchGroup(List nodes, VectorCostModel costModel) {
        // first match is a Sub, all must be alternating sub/add
        AddSubOp mustBe = AddSubOp.Sub;
        // Sub, Add, Sub passes. A group starting with Add fails at once, and Sub, Sub fails at the
        // second entry. An empty list passes the loop and still gets a replacement.
        for (AddSubMatch m : (List<AddSubMatch>) nodes) {
            if (m.op != mustBe) {
                return null;
            }

            mustBe = mustBe.inverse();
        }

        return new Replacement(this) {
            @Override
            public ValueNode generate(StructuredGraph g, List<? extends ValueNode> inputPorts) {
                // The generator takes exactly two input ports, one per operand.
                assert inputPorts.size() == 2;
                // unique adds the node to the graph, or returns an equivalent node already there.
                return (ValueNode) g.unique(new AddSubNode(inputPorts.get(0), inputPorts.get(1)));
            }
        };
    }

    @Override
    public NodeClass<?>[] getNodeClasses() {
        return nodeClasses;
    }

    @Override
    public String toString() {
        return "+/-";
    }

    @Override
    public Match matchComponent(Node node, VectorCostModel costModel) {
        return matchAddSub(node, costModel);
    }
}

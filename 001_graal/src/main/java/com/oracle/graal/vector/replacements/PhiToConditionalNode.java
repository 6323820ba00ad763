/*
 * Holds a two-valued phi together with an equivalent ConditionalNode built from the IfNode whose
 * two branches feed the phi's merge. This lets a later step choose either form. create finds that
 * IfNode and builds the conditional. The node then keeps both as inputs until
 * replaceWithConditional or replaceWithPhi moves its usages to one of them and deletes this node.
 */
package com.oracle.graal.vector.replacements;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.BeginNode;
import org.graalvm.compiler.nodes.EndNode;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.MergeNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.ValuePhiNode;
import org.graalvm.compiler.nodes.calc.ConditionalNode;
import org.graalvm.compiler.nodes.calc.FloatingNode;

@NodeInfo(cycles = NodeCycles.CYCLES_1, cyclesRationale = "same as IfNode and ConditionalNode", size = NodeSize.SIZE_2, sizeRationale = "same as IfNode and ConditionalNode")
public class PhiToConditionalNode extends FloatingNode {
    public static final NodeClass<PhiToConditionalNode> TYPE = NodeClass.create(PhiToConditionalNode.class);

    /**
     * Optional because replaceWithConditional tolerates a null phi, while replaceWithPhi requires
     * one.
     */
    @Node.OptionalInput(InputType.Value)
    ValueNode phi;
    @Node.Input(InputType.Value)
    ValueNode conditional;

    public PhiToConditionalNode(ValueNode phi, ValueNode conditional) {
        // The stamp is copied from the phi, so usages see the same value type whichever form
        // replaces this node.
        super(TYPE, phi.stamp(NodeView.DEFAULT));
        this.phi = phi;
        this.conditional = conditional;
    }

    /**
     * Expects a phi that findIf accepts, one whose merge is reached directly from both branches of
     * a single IfNode.
     */
    public static PhiToConditionalNode create(ValuePhiNode phi, StructuredGraph graph) {
        IfNode ifNode = findIf(phi);

        // Casting the branch begin's first successor to EndNode requires each branch to jump
        // straight to the merge with no fixed nodes in between.
        EndNode trueEnd = (EndNode) ifNode.trueSuccessor().successors().first();
        EndNode falseEnd = (EndNode) ifNode.falseSuccessor().successors().first();
        // When the condition holds the conditional yields the phi input from the true end, and
        // otherwise the input from the false end.
        ValueNode cond = ConditionalNode.create(ifNode.condition(), phi.valueAt(trueEnd), phi.valueAt(falseEnd), NodeView.DEFAULT);
        return graph.addOrUniqueWithInputs(new PhiToConditionalNode(phi, cond));
    }

    public ValueNode getPhi() {
        return phi;
    }

    public ValueNode getConditional() {
        return conditional;
    }

    /**
     * Returns null unless the phi has exactly two values, its merge is a MergeNode, and every
     * forward end sits right after a BeginNode whose predecessor is an IfNode; the assert checks
     * that both ends reach the same IfNode.
     */
    private static IfNode findIf(ValuePhiNode phi) {
        if (phi.valueCount() == 2) {
            if (phi.merge() instanceof MergeNode) {
                IfNode found = null;
                for (EndNode end : phi.merge().forwardEnds()) {
                    if (end.predecessor() instanceof BeginNode && end.predecessor().predecessor() instanceof IfNode) {
                        IfNode current = (IfNode) end.predecessor().predecessor();
                        assert found == null || found == current;
                        found = current;
                    } else {
                        return null;
                    }
                }
                return found;
            }
        }
        return null;
    }

    /**
     * Drops this node's use of the phi first; the assert requires that use to be the phi's only
     * one, so the phi is left without users.
     */
    public ValueNode replaceWithConditional() {
        if (phi != null) {
            assert phi.hasExactlyOneUsage() && phi.usages().first() == this;
            phi.removeUsage(this);
        }
        replaceAtUsagesAndDelete(conditional);
        return conditional;
    }

    /**
     * Mirror of replaceWithConditional: the conditional loses this usage and the phi, which must
     * be present, takes over all usages.
     */
    public ValueNode replaceWithPhi() {
        conditional.removeUsage(this);
        assert phi != null;
        replaceAtUsagesAndDelete(phi);
        return phi;
    }
}

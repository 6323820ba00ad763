/*
 * Represents one matched pattern instance as a SIMD component node. It holds the Match, its
 * operand components as graph inputs, and an optional parent component reached through an
 * Association edge. The width it passes to the superclass is the match's arity plus the widths of
 * all operand components.
 */
package com.oracle.graal.enterprise.simd2;

import com.oracle.graal.enterprise.matching.Match;
import com.oracle.graal.enterprise.matching.Pattern;

import java.util.List;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeInfo;

@NodeInfo(nameTemplate = "Component {p#patternMatch}", allowedUsageTypes = InputType.Association)
public final class ComponentNode extends SimdComponent {
    public static final NodeClass<ComponentNode> TYPE = NodeClass.create(ComponentNode.class);

    protected final Match pattern;

    // COMPOSITION
    @Input NodeInputList<SimdComponent> inputs;

    /**
     * Optional Association edge to the enclosing component; the allowedUsageTypes above is what
     * lets a ComponentNode be the target of such an edge.
     */
    @OptionalInput(InputType.Association) ComponentNode parent;

    public ComponentNode(Match pattern, List<SimdComponent> inputs, ComponentNode parent) {
        super(TYPE, sizeOf(pattern, inputs));
        this.pattern = pattern;
        this.inputs = new NodeInputList<>(this, inputs);
        this.parent = parent;
    }

    /**
     * Width example: a match of arity 1 with two operand components of width 2 each gives 1 + 2 +
     * 2 = 5.
     */
    private static int sizeOf(Match pattern, List<SimdComponent> inputs) {
        int total = pattern.getArity();
        for (SimdComponent c : inputs) {
            total += c.getWidth();
        }
        return total;
    }

    public Match getPattern() {
        return pattern;
    }

    public Pattern<?> getMatchRule() {
        return pattern.getPattern();
    }

    public int getArity() {
        return pattern.getArity();
    }

    /**
     * The value is the first node of the match's node list, so an empty list makes get(0) throw.
     */
    public Node getValue() {
        return getNodes().get(0);
    }

    public List<Node> getNodes() {
        return pattern.getNodes();
    }

    public NodeInputList<SimdComponent> getInputs() {
        return inputs;
    }

    public ComponentNode getParent() {
        return parent;
    }

    public void setParent(ComponentNode parent) {
        // updateUsages runs before the assignment so the old parent drops this node as a usage and
        // the new parent gains it.
        updateUsages(this.parent, parent);
        this.parent = parent;
    }
}

/*
 * Holds a list of values alongside a list of their expansion kinds, matched index by index, as a
 * fixed node in the graph. The two lists must stay the same size, which the constructor and both
 * getters assert. Once nothing uses the node, canonicalization removes it; it implements Lowerable
 * for the rest of its handling.
 */
package com.oracle.graal.enterprise.stringopt;

import java.util.ArrayList;
import java.util.List;

import com.oracle.graal.enterprise.stringopt.StringExpansion.ExpansionKind;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.spi.Canonicalizable;
import org.graalvm.compiler.nodes.spi.CanonicalizerTool;
import org.graalvm.compiler.nodes.spi.Lowerable;

/**
 * Place to hold the ValueNodes and their expansion kinds before lowering.
 */
@NodeInfo(cycles = NodeCycles.CYCLES_UNKNOWN, size = NodeSize.SIZE_UNKNOWN)
public class ValueListNode extends FixedWithNextNode implements Canonicalizable, Lowerable {

    public static final NodeClass<ValueListNode> TYPE = NodeClass.create(ValueListNode.class);
    /**
     * Node inputs, so the graph tracks each value as a dependency of this node.
     */
    @Node.Input
    private NodeInputList<ValueNode> values;
    /**
     * The kind at index i belongs to the value at index i. The list is not a node input, so
     * afterClone has to copy it.
     */
    private List<ExpansionKind> kinds;

    public ValueListNode(List<ValueNode> values, List<ExpansionKind> kinds, Stamp stamp) {
        super(TYPE, stamp);
        assert values.size() == kinds.size();
        this.values = new NodeInputList<>(this, values);
        // Copied so that later changes to the caller's list leave this node unchanged.
        this.kinds = new ArrayList<>(kinds);
    }

    @Override
    protected void afterClone(Node other) {
        // A fresh clone shares this list with its source; a new copy keeps edits to one from
        // showing in the other.
        kinds = new ArrayList<>(kinds);
    }

    @Override
    public Node canonical(CanonicalizerTool tool) {
        if (this.usages().isEmpty()) {
            // Last usage has been removed so remove this as well
            return null;
        }
        return this;
    }

    public NodeInputList<ValueNode> getValues() {
        assert values.size() == kinds.size();
        return values;
    }

    /**
     * Returns the node's own list, so changes through it change this node and must keep the sizes
     * equal.
     */
    public List<ExpansionKind> getValueTypes() {
        assert values.size() == kinds.size();
        return kinds;
    }
}

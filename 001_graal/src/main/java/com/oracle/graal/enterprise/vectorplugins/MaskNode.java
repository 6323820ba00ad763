/*
 * A logic node that carries one vector value and a MaskKind, with fixed small cost estimates. It
 * defines no canonicalization or emission of its own, only getters for the value and the kind.
 */
package com.oracle.graal.enterprise.vectorplugins;

import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.LogicNode;
import org.graalvm.compiler.nodes.ValueNode;

/**
 * Tests a whole vector at once: whether every bit of every lane is set ({@link MaskKind#ALL_ONES})
 * or clear ({@link MaskKind#ALL_ZEROS}). The target lowerings replace this node.
 */
@NodeInfo(cycles = NodeCycles.CYCLES_2, size = NodeSize.SIZE_2)
public final class MaskNode extends LogicNode {
    public static final NodeClass<MaskNode> TYPE = NodeClass.create(MaskNode.class);

    /**
     * A vector that mixes set and clear bits passes neither test. Example: a lane holding 0x0F
     * fails both ALL_ONES and ALL_ZEROS.
     */
    public enum MaskKind {
        ALL_ONES,
        ALL_ZEROS
    }

    @Input protected ValueNode value;
    protected final MaskKind kind;

    public MaskNode(ValueNode value, MaskKind kind) {
        super(TYPE);
        this.value = value;
        this.kind = kind;
    }

    public ValueNode getValue() {
        return value;
    }

    public MaskKind getKind() {
        return kind;
    }
}

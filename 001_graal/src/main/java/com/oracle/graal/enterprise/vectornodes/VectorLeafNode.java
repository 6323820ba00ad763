/*
 * Common base for vector leaves such as InductionVariableNode, LengthNode and VectorNullCheckNode,
 * which each wrap one scalar input. It adds no state beyond the FloatingNode base and the
 * GraphValue interface.
 */
package com.oracle.graal.enterprise.vectornodes;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.calc.FloatingNode;

/**
 * A vector value with no vector input, so there is nothing below it to transform.
 */
@NodeInfo
public abstract class VectorLeafNode extends FloatingNode implements GraphValue {
    public static final NodeClass<VectorLeafNode> TYPE = NodeClass.create(VectorLeafNode.class);

    protected VectorLeafNode(NodeClass<? extends VectorLeafNode> c, Stamp stamp) {
        super(c, stamp);
    }
}

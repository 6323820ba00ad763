/*
 * Expresses lane-wise equality of two vectors as a vector comparison whose condition is always EQ.
 */
package com.oracle.graal.enterprise.vectorplugins;

import com.oracle.graal.enterprise.vectorcompare.VectorCompareNode;
import com.oracle.graal.vector.nodes.type.Vector;

import org.graalvm.compiler.core.common.calc.CanonicalCondition;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.ValueNode;

/**
 * Lane-wise equality of two vectors.
 */
@NodeInfo
public final class VectorEqualsNode extends VectorCompareNode {
    public static final NodeClass<VectorEqualsNode> TYPE = NodeClass.create(VectorEqualsNode.class);

    public VectorEqualsNode(ValueNode x, ValueNode y) {
        super(TYPE, CanonicalCondition.EQ, x, y);
    }

    /**
     * As a node intrinsic, a call of cmp in code that graphs are built from becomes this node,
     * taking the call's two arguments.
     */
    @Node.NodeIntrinsic
    public static native Vector.ByteVector cmp(Vector.ByteVector x, Vector.ByteVector y);
}

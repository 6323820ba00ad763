/*
 * A VectorIntrinsicNode subclass that gives opcode-selected operations their own node class. The
 * opcode and the two operands become inputs x, y and z, and the kind sets the lane stamp.
 */
package com.oracle.graal.enterprise.vectorintrinsic;

import jdk.vm.ci.meta.JavaKind;

import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.ValueNode;

/**
 * A vector operation selected by an opcode over two values, whose lanes have the given kind.
 */
@NodeInfo
public final class KindedVectorNode extends VectorIntrinsicNode {
    public static final NodeClass<KindedVectorNode> TYPE = NodeClass.create(KindedVectorNode.class);

    public KindedVectorNode(JavaKind kind, ValueNode opcode, ValueNode first, ValueNode second) {
        super(TYPE, kind, opcode, first, second);
    }
}

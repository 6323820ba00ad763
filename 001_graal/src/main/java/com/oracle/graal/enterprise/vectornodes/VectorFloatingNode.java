/*
 * Base class for floating vector nodes. Subclasses pass a vector stamp to the constructor, and the
 * accessors cast the current stamp back to its vector form and its primitive lane form.
 */
package com.oracle.graal.enterprise.vectornodes;

import com.oracle.graal.vector.nodes.type.VectorValueStamp;

import jdk.vm.ci.meta.JavaKind;

import org.graalvm.compiler.core.common.type.PrimitiveStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.FloatingNode;

/**
 * A floating vector value whose stamp is a {@link VectorValueStamp}.
 */
@NodeInfo
public abstract class VectorFloatingNode extends FloatingNode {
    public static final NodeClass<VectorFloatingNode> TYPE = NodeClass.create(VectorFloatingNode.class);

    protected VectorFloatingNode(NodeClass<? extends VectorFloatingNode> c, Stamp stamp) {
        super(c, stamp);
    }

    /**
     * A vector stamp whose lanes have the stamp of {@code kind}, or the stamp of {@code input}
     * when the kind is not primitive.
     */
    public static VectorValueStamp stampFor(ValueNode input, JavaKind kind) {
        // Example: kind Int gives lanes with the int stamp whatever the input is, while kind
        // Object gives lanes with the input's own object stamp.
        return new VectorValueStamp(kind.isPrimitive() ? StampFactory.forKind(kind) : input.stamp(NodeView.DEFAULT));
    }

    public VectorValueStamp getVectorStamp() {
        // Throws ClassCastException if the node's stamp is not a VectorValueStamp.
        return (VectorValueStamp) stamp(NodeView.DEFAULT);
    }

    public PrimitiveStamp getElementStamp() {
        // Valid only for primitive lanes. An object element stamp makes this cast throw.
        return (PrimitiveStamp) getVectorStamp().getElementStamp();
    }
}

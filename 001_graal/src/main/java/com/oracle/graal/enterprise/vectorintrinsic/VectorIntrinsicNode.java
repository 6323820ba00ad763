/*
 * A floating node that carries an element kind and three value inputs, with a vector stamp whose
 * lanes have the kind's stamp. Subclasses such as KindedVectorNode pass their own NodeClass
 * through the protected constructor.
 */
package com.oracle.graal.enterprise.vectorintrinsic;

import com.oracle.graal.vector.nodes.type.VectorValueStamp;

import jdk.vm.ci.meta.JavaKind;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.FloatingNode;

/**
 * A vector intrinsic over three values, whose lanes have the given element kind.
 */
@NodeInfo(cycles = NodeCycles.CYCLES_UNKNOWN, size = NodeSize.SIZE_UNKNOWN)
public class VectorIntrinsicNode extends FloatingNode {
    public static final NodeClass<VectorIntrinsicNode> TYPE = NodeClass.create(VectorIntrinsicNode.class);

    /**
     * Final and not an input, so it stays fixed even when the x, y and z inputs are replaced.
     */
    protected final JavaKind kind;
    @Input ValueNode x;
    @Input ValueNode y;
    @Input ValueNode z;

    public VectorIntrinsicNode(JavaKind kind, ValueNode x, ValueNode y, ValueNode z) {
        this(TYPE, kind, x, y, z);
    }

    protected VectorIntrinsicNode(NodeClass<? extends VectorIntrinsicNode> c, JavaKind kind, ValueNode x, ValueNode y, ValueNode z) {
        // The lane stamp comes only from the kind, never from the stamps of x, y or z. An Object
        // kind therefore gives a generic object lane stamp.
        super(c, new VectorValueStamp(StampFactory.forKind(kind)));
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.z = z;
    }
}

/*
 * A fixed node that holds an element kind and four value inputs: mask, destination array, source
 * array and offset. DeferralMode creates it. VectorSnippets.Templates.lower later replaces it,
 * binding the four inputs to the snippet parameters of the same names.
 */
package com.oracle.graal.vector.replacements;

import jdk.vm.ci.meta.JavaKind;

import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;

/**
 * A vectorized array copy: the elements of {@code srcArray} whose lanes are set in {@code mask}
 * are copied into {@code destArray} from element {@code offset} on. Its value is the destination
 * array. {@link VectorSnippets.Templates} lowers it.
 */
@NodeInfo(cycles = NodeCycles.CYCLES_UNKNOWN, size = NodeSize.SIZE_UNKNOWN)
public class VectorIntrinsicNode extends FixedWithNextNode {
    public static final NodeClass<VectorIntrinsicNode> TYPE = NodeClass.create(VectorIntrinsicNode.class);

    protected final JavaKind kind;
    @Input ValueNode mask;
    @Input ValueNode destArray;
    @Input ValueNode srcArray;
    @Input ValueNode offset;

    public VectorIntrinsicNode(JavaKind kind, ValueNode mask, ValueNode destArray, ValueNode srcArray, ValueNode offset) {
        // The node's stamp is taken from destArray once, when the node is built.
        super(TYPE, destArray.stamp(NodeView.DEFAULT));
        this.kind = kind;
        this.mask = mask;
        this.destArray = destArray;
        this.srcArray = srcArray;
        this.offset = offset;
    }
}

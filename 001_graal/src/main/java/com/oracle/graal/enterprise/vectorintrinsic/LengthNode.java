/*
 * Wraps one scalar length value as a leaf vector whose lane stamp equals the length's stamp.
 * Vector code can then use the same bound as an input in every lane.
 */
package com.oracle.graal.enterprise.vectorintrinsic;

import com.oracle.graal.enterprise.vectornodes.VectorLeafNode;
import com.oracle.graal.vector.nodes.type.VectorValueStamp;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;

/**
 * Leaf vector holding a length, the bound of the elements to process, in every lane.
 */
@NodeInfo
public class LengthNode extends VectorLeafNode {

    public static final NodeClass<LengthNode> TYPE = NodeClass.create(LengthNode.class);

    @Node.Input
    ValueNode length;

    public LengthNode(ValueNode length) {
        // The stamp is copied from the length value once, when the node is built.
        super(TYPE, new VectorValueStamp(length.stamp(NodeView.DEFAULT)));
        this.length = length;
    }
}

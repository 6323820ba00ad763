package com.oracle.graal.enterprise.simd2;

import java.util.Collections;
import java.util.List;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;

// NodeComponent wraps a single IR node so that it can be used as a component of a group. See
// ReinterpretGroup.lower().
@NodeInfo
public final class NodeComponent extends SimdComponent {
    public static final NodeClass<NodeComponent> TYPE = NodeClass.create(NodeComponent.class);
    /**
     * Always holds exactly one node; ReinterpretGroup reads it at index 0.
     */
    protected final List<Node> nodes;


    public NodeComponent(Node node) {
        // The width is passed as given.
        super(TYPE, 32767);
        this.nodes = Collections.singletonList(node);
    }

}

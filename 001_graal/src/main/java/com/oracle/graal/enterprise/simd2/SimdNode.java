/*
 * Root of all SIMD group and component nodes. It pins them to a SimdGraph by overriding graph() to
 * return the owning graph cast to SimdGraph.
 */
package com.oracle.graal.enterprise.simd2;

import org.graalvm.compiler.graph.Graph;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;

@NodeInfo(cycles = NodeCycles.CYCLES_UNKNOWN, size = NodeSize.SIZE_UNKNOWN)
public abstract class SimdNode extends Node {
    public static final NodeClass<SimdNode> TYPE = NodeClass.create(SimdNode.class);

    protected SimdNode(NodeClass<? extends SimdNode> c) {
        super(c);
    }

    /**
     * A node held by any other Graph subclass makes this cast throw ClassCastException.
     */
    public SimdGraph getSimdGraph() {
        return (SimdGraph) super.graph();
    }

    @Override
    public Graph graph() {
        return getSimdGraph();
    }
}

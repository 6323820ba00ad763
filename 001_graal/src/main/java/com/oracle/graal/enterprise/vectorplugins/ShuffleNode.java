/*
 * A unary node that permutes the lanes of its input vector. Its stamp is rebuilt from the input's
 * stamp and the index array on every fold, and canonical always returns the node unchanged.
 */
package com.oracle.graal.enterprise.vectorplugins;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.UnaryNode;
import org.graalvm.compiler.nodes.spi.CanonicalizerTool;

/**
 * Rearranges the lanes of one vector: lane i of the result is lane {@code indices[i]} of the
 * input. An index of -1 leaves the lane undefined. The target lowerings replace this node.
 */
@NodeInfo(cycles = NodeCycles.CYCLES_1, size = NodeSize.SIZE_1)
public final class ShuffleNode extends UnaryNode {
    public static final NodeClass<ShuffleNode> TYPE = NodeClass.create(ShuffleNode.class);

    /**
     * Stored without copying, and getIndices hands out the same array, so the array must not be
     * modified after construction.
     */
    protected final int[] indices;

    public ShuffleNode(ValueNode value, int[] indices) {
        super(TYPE, shuffleStamp(value.stamp(NodeView.DEFAULT), indices), value);
        this.indices = indices;
    }

    public int[] getIndices() {
        return indices;
    }

    public static Stamp shuffleStamp(Stamp input, int[] indices) {
        VectorStamp vector = (VectorStamp) input;
        Stamp[] elements = new Stamp[indices.length];
        for (int i = 0; i < indices.length; i++) {
            // Example: input lanes (a, b, c) with indices {2, -1, 0} give lane stamps (c,
            // unrestricted a, a). A negative index takes lane 0's stamp widened to its full range.
            elements[i] = indices[i] < 0 ? vector.getElementStamp(0).unrestricted() : vector.getElementStamp(indices[i]);
        }
        return new VectorStamp(elements);
    }

    @Override
    public Stamp foldStamp(Stamp newStamp) {
        return shuffleStamp(newStamp, indices);
    }

    @Override
    public Node canonical(CanonicalizerTool tool, ValueNode forValue) {
        return this;
    }
}

/*
 * Turns one component back into an ordinary IR value. The single component is fixed when the node
 * is built, and lowering broadcasts that component's value across the given number of lanes.
 */
package com.oracle.graal.enterprise.simd2;

import java.util.Collections;
import java.util.function.BiConsumer;
import java.util.function.Function;

import com.oracle.graal.enterprise.cse.BlockAnalysis;
import com.oracle.graal.enterprise.vectorplugins.VectorBroadcastNode;

import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;

/**
 * A hand-off node responsible for information exchange between SimdGroup and non-SimdGroup worlds.
 */
@NodeInfo
public class LaneExtractNode extends SimdGroup<SimdComponent> {
    public static final NodeClass<LaneExtractNode> TYPE = NodeClass.create(LaneExtractNode.class);
    /**
     * Lane count of the vector that lower produces; for example, 4 broadcasts the scalar into four
     * lanes.
     */
    private int lanes;

    public LaneExtractNode(SimdComponent comp, int lanes) {
        super(TYPE, Collections.singletonList(comp));
        this.lanes = lanes;
    }

    /**
     * The component list stays at exactly the one entry that lower reads at index 0.
     */
    @Override
    public void addComponent(SimdComponent component) {
        throw GraalError.shouldNotReachHere();
    }

    @Override
    public ValueNode lower(BlockAnalysis ba, StructuredGraph graph, Function<SimdGroup<?>, ValueNode> nodeCache, BiConsumer<SimdGroup<?>, ValueNode> nodeSetter) {
        SimdComponent component = components.get(0);
        // Only a ComponentNode carries a value to broadcast, and any other component kind makes
        // lower return null. addOrUnique reuses an equal broadcast already in the graph.
        if (component instanceof ComponentNode) {
            ValueNode incoming = (ValueNode) ((ComponentNode) component).getValue();
            return (ValueNode) graph.addOrUnique(
                            new VectorBroadcastNode(incoming, lanes));
        }
        return null;
    }
}

/*
 * Common base for groups of SIMD components. Each group holds its members in an association-typed
 * input list and turns itself into an IR value through lower, given a cache of already-lowered
 * groups and a setter for recording results. Because members are inputs, every group shows up
 * among each member's usages, which is how owners are found from a component.
 */
package com.oracle.graal.enterprise.simd2;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import com.oracle.graal.enterprise.cse.BlockAnalysis;

import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;

@NodeInfo
public abstract class SimdGroup<C extends SimdComponent> extends SimdNode {
    public static final NodeClass<SimdGroup> TYPE = NodeClass.create(SimdGroup.class);

    @Input(InputType.Association) NodeInputList<C> components;

    protected SimdGroup(NodeClass<? extends SimdGroup<C>> c) {
        super(c);
        this.components = new NodeInputList<>(this);
    }

    protected SimdGroup(NodeClass<? extends SimdGroup<C>> c, List<? extends C> newComponents) {
        super(c);
        this.components = new NodeInputList<>(this, newComponents);
    }

    /**
     * The cast is unchecked, so a component of the wrong kind is only caught where it is later
     * read as C.
     */
    public void addComponent(SimdComponent component) {
        components.add((C) component);
    }

    public List<C> getComponents() {
        return components;
    }

    public abstract ValueNode lower(BlockAnalysis ba, StructuredGraph g, Function<SimdGroup<?>, ValueNode> nodeCache, BiConsumer<SimdGroup<?>, ValueNode> nodeSetter);

}

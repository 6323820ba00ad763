package com.oracle.graal.enterprise.simd2;

import org.graalvm.compiler.graph.Graph;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeMap;
import org.graalvm.compiler.nodes.StructuredGraph;

/**
 * Both maps are keyed by nodes of the original StructuredGraph, not by nodes of this graph.
 */
public class SimdGraph extends Graph {
    // maps each IR node of the original graph to the group it was attached to
    private final NodeMap<SimdGroup<?>> groups;

    // maps each IR node of the original graph to its component in this graph
    private final NodeMap<SimdComponent> components;

    public SimdGraph(StructuredGraph original) {
        super(original.getOptions(), original.getDebug());
        groups = new NodeMap<>(original);
        components = new NodeMap<>(original);
    }

    public NodeMap<SimdComponent> getComponentMap() {
        return components;
    }

    /**
     * Creates at most one NodeComponent per original node, so repeated calls return the same
     * component.
     */
    public SimdComponent getOrCreateComponent(Node n) {
        SimdComponent component = components.get(n);
        if (component == null) {
            component = add(new NodeComponent(n));
            components.set(n, component);
        }
        return component;
    }

    public SimdGroup<?> getGroup(Node n) {
        return groups.get(n);
    }

    void setGroup(Node n, SimdGroup<?> group) {
        groups.set(n, group);
    }

    // returns the first usage of the component that owns a group, if any
    public SimdGroupOwner findOwner(SimdComponent component) {
        // The first matching usage wins when several owners use the component; null if none does.
        for (Node node : component.usages()) {
            if (node instanceof SimdGroupOwner) {
                return (SimdGroupOwner) node;
            }
        }
        return null;
    }
}

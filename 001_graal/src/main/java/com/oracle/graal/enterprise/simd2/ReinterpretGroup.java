/*
 * Lowers a group of exactly one component into a single IR value. That value is either the wrapped
 * scalar node itself or a one-lane vector reinterpretation of a component's value. The group is
 * its own owner, so an owner lookup through a component's usages lands on this node.
 */
package com.oracle.graal.enterprise.simd2;

import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.function.Function;

import com.oracle.graal.enterprise.cse.BlockAnalysis;
import com.oracle.graal.enterprise.vectorplugins.VectorStamp;

import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.ReinterpretNode;

@NodeInfo
public final class ReinterpretGroup extends SimdGroup<ComponentNode> implements SimdGroupOwner {
    public static final NodeClass<ReinterpretGroup> TYPE = NodeClass.create(ReinterpretGroup.class);


    public ReinterpretGroup(ComponentNode component) {
        super(TYPE, Arrays.asList(component));
    }

    @Override
    public ValueNode lower(BlockAnalysis ba, StructuredGraph g, Function<SimdGroup<?>, ValueNode> nodeCache, BiConsumer<SimdGroup<?>, ValueNode> nodeSetter) {
        assert getComponents().size() == 1;
        SimdComponent comp = getComponents().get(0);
        if (comp instanceof NodeComponent) {
            // a wrapped scalar node is used as it is
            NodeComponent nodeComponent = (NodeComponent) comp;
            // The NodeComponent constructor builds a one-element list, so index 0 is the wrapped
            // node and no new node is created.
            return (ValueNode) nodeComponent.nodes.get(0);
        } else if (comp instanceof ComponentNode) {
            ValueNode incoming = (ValueNode) ((ComponentNode) comp).getValue();
            // The new stamp is a one-lane vector of the incoming stamp; for example, an int value
            // becomes a one-lane int vector. addOrUniqueWithInputs also adds any missing inputs
            // and reuses an equal existing node.
            return g.addOrUniqueWithInputs(ReinterpretNode.create(VectorStamp.create(incoming.stamp(NodeView.DEFAULT), 1), incoming, NodeView.DEFAULT));
        } else {
            throw GraalError.shouldNotReachHere("Unknown component type");
        }
    }

    @Override
    public SimdGroup<ComponentNode> getGroup() {
        return this;
    }

    @Override
    public Node asNode() {
        return getGroup();
    }

}

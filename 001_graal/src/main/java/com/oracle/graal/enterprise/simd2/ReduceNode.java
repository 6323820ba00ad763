/*
 * Lowers a reduction, in which a Transform folds the values of the group's components into a
 * result built from one input group. The input group comes from addInput. lower passes the
 * transform's rewrite the provider, the graph, the component values in order and the lowered
 * input.
 */
package com.oracle.graal.enterprise.simd2;

import com.oracle.graal.enterprise.cse.BlockAnalysis;
import com.oracle.graal.enterprise.matching.Transform;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;

@NodeInfo(nameTemplate = "Reduce {p#reducer}")
public class ReduceNode extends SimdGroup<ComponentNode> {
    public static final NodeClass<ReduceNode> TYPE = NodeClass.create(ReduceNode.class);

    // COMPOSITION
    @Input NodeInputList<SimdGroup<?>> inputs;

    protected Transform reducer;

    public ReduceNode(Transform reducer, List<? extends ComponentNode> components) {
        super(TYPE, components);
        this.reducer = reducer;
        this.inputs = new NodeInputList<>(this);
    }

    /**
     * Appends an input group; lower asserts that exactly one has been added.
     */
    public void addInput(SimdGroup<?> group) {
        inputs.add(group);
    }

    @Override
    public ValueNode lower(BlockAnalysis an, StructuredGraph graph, Function<SimdGroup<?>, ValueNode> lowering, BiConsumer<SimdGroup<?>, ValueNode> register) {
        assert inputs.size() == 1 : "Reductions happen within a single value";
        List<Node> operands = new ArrayList<>();
        // Operands keep the group's component order.
        for (ComponentNode component : components) {
            operands.add(component.getValue());
        }
        return reducer.rewrite(an.getProvider(), graph, operands, lowering.apply(inputs.get(0)));
    }
}

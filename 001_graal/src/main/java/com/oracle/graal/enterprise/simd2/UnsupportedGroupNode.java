/*
 * Marks a group of wrapped components that has no vector lowering: lower always throws. The node
 * can carry an optional ExpandableGroup as its result, set through setResult.
 */
package com.oracle.graal.enterprise.simd2;

import com.oracle.graal.enterprise.cse.BlockAnalysis;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;

@NodeInfo()
public final class UnsupportedGroupNode extends SimdGroup<InputWrapperNode> {
    public static final NodeClass<UnsupportedGroupNode> TYPE = NodeClass.create(UnsupportedGroupNode.class);

    /**
     * Optional input that the constructor leaves null; it is set only through setResult.
     */
    @OptionalInput ExpandableGroup result;

    public UnsupportedGroupNode(List<? extends InputWrapperNode> inputs) {
        super(TYPE, inputs);
    }

    public ExpandableGroup getResult() {
        return result;
    }

    public void setResult(ExpandableGroup expand) {
        // updateUsages runs before the assignment so usage edges move from the old result to the
        // new one.
        updateUsages(this.result, expand);
        this.result = expand;
    }

    @Override
    public ValueNode lower(BlockAnalysis an, StructuredGraph graph, Function<SimdGroup<?>, ValueNode> lowering, BiConsumer<SimdGroup<?>, ValueNode> register) {
        throw GraalError.unimplemented();
    }
}

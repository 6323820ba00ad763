/*
 * Collects components that no pattern matched, starting either empty or from a given list. It only
 * holds components: lowering it always fails with an error.
 */
package com.oracle.graal.enterprise.simd2;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import com.oracle.graal.enterprise.cse.BlockAnalysis;

import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;

@NodeInfo
public final class UnmatchedSimdGroup extends SimdGroup<SimdComponent> {
    public static final NodeClass<UnmatchedSimdGroup> TYPE = NodeClass.create(UnmatchedSimdGroup.class);

    public UnmatchedSimdGroup() {
        super(TYPE);
    }

    public UnmatchedSimdGroup(List<? extends SimdComponent> newComponents) {
        super(TYPE, newComponents);
    }

    /**
     * Reaching lower means an unmatched group survived to lowering, which this code treats as an
     * internal error.
     */
    @Override
    public ValueNode lower(BlockAnalysis ba, StructuredGraph g, Function<SimdGroup<?>, ValueNode> nodeCache, BiConsumer<SimdGroup<?>, ValueNode> nodeSetter) {
        throw GraalError.shouldNotReachHere("unmatched SIMD group");
    }
}

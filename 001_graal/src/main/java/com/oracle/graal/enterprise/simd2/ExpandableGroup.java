/*
 * Groups wrapper components whose inputs are mirrored into a source group. Attaching a wrapper
 * adds the wrapper here and its input to the source, so the two groups grow in step. Because the
 * source is a graph input of this node, this group appears among the source's usages.
 */
package com.oracle.graal.enterprise.simd2;

import java.util.function.BiConsumer;
import java.util.function.Function;

import com.oracle.graal.enterprise.cse.BlockAnalysis;

import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;

@NodeInfo
public final class ExpandableGroup extends SimdGroup<InputWrapperNode> {
    public static final NodeClass<ExpandableGroup> TYPE = NodeClass.create(ExpandableGroup.class);

    @Node.Input SimdGroup<?> source;

    public ExpandableGroup(SimdGroup<?> source) {
        super(TYPE);
        this.source = source;
    }

    /**
     * Wrappers already present are skipped, so one wrapper never adds its input to the source
     * group twice.
     */
    public void attachComponent(InputWrapperNode c) {
        // adds the component here and its input to the source group
        if (!components.contains(c)) {
            assert source instanceof UnmatchedSimdGroup;
            source.addComponent(c.getInput());
            addComponent(c);
        }
    }

    public SimdGroup<?> getSource() {
        return source;
    }

    @Override
    public ValueNode lower(BlockAnalysis ba, StructuredGraph g, Function<SimdGroup<?>, ValueNode> nodeCache, BiConsumer<SimdGroup<?>, ValueNode> nodeSetter) {
        throw GraalError.unimplemented();
    }

}

/*
 * Walks the graph's nodes once and does two jobs. Each VectorIntrinsicNode is lowered through the
 * VectorSnippets template cache. When the VectorizeAllocation option is on, each ArrayNodeProvider
 * whose new-array node fills its contents has that allocation replaced by a NewArrayFillNode. The
 * replacement takes its stamps, length, base offset and element size from the provider and the
 * allocation, and inherits the allocation's state-before and source position.
 */
package com.oracle.graal.enterprise.phases;

import com.oracle.graal.enterprise.compiler.arrays.ArrayStamp;
import com.oracle.graal.enterprise.arrayfill.NewArrayFillNode;
import com.oracle.graal.enterprise.vectornodes.GraphValue;
import com.oracle.graal.enterprise.vectorintrinsic.LengthNode;
import com.oracle.graal.vector.replacements.ArrayNodeProvider;
import com.oracle.graal.vector.replacements.VectorIntrinsicNode;
import com.oracle.graal.vector.replacements.VectorSnippets;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.debug.DebugCloseable;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.java.AbstractNewArrayNode;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.options.OptionKey;
import org.graalvm.compiler.phases.BasePhase;

/**
 * This phase substitutes array allocations whose contents are filled with {@link NewArrayFillNode}.
 */
public class AllocationVectorizationPhase extends BasePhase<CoreProviders> {

    /**
     * VectorizeAllocation defaults to true, so allocations are replaced unless the option is
     * switched off.
     */
    public static class AllocationOptions {
        public static final OptionKey<Boolean> VectorizeAllocation = new OptionKey<>(true);
    }

    @Override
    public boolean checkContract() {
        // Opts this phase out of the base phase's contract check.
        return false;
    }

    @Override
    public void run(StructuredGraph graph, CoreProviders coreProviders) {
        // The template cache is looked up once per run and shared by every intrinsic node lowered
        // in the loop.
        VectorSnippets.Templates snippetCache = (VectorSnippets.Templates) coreProviders.getReplacements().getSnippetTemplateCache(VectorSnippets.Templates.class);
        for (Node node : graph.getNodes()) {
            if (node instanceof VectorIntrinsicNode) {
                // Lower the vector intrinsic with the snippet templates.
                snippetCache.lower((VectorIntrinsicNode) node);
                // An intrinsic node is never also considered for allocation replacement, even if
                // it implements ArrayNodeProvider.
                continue;
            }
            // The option is read from the graph's options for each node; when it is false, only
            // intrinsic lowering happens.
            if (AllocationOptions.VectorizeAllocation.getValue(graph.getOptions())) {
                if (!(node instanceof ArrayNodeProvider)) {
                    continue;
                }
                ArrayNodeProvider arrayNodeProvider = (ArrayNodeProvider) node;
                // Allocations that do not fill their contents are left untouched.
                if (arrayNodeProvider.getNewArrayNode().fillContents()) {
                    lowerNewArray(graph, arrayNodeProvider);
                }
            }
        }
    }

    private static void lowerNewArray(StructuredGraph graph, ArrayNodeProvider arrayNodeProvider) {
        // Nodes created inside this scope take the source position of the allocation being
        // replaced.
        try (DebugCloseable scope = arrayNodeProvider.getNewArrayNode().withNodeSourcePosition()) {
            // graph.unique may return an existing equal LengthNode, so allocations over the same
            // length can share one length value.
            GraphValue sizeOfArray = (GraphValue) graph.unique(new LengthNode(arrayNodeProvider.getLength()));
            ArrayStamp stamp = arrayNodeProvider.getArrayStamp();
            AbstractNewArrayNode arrayNode = arrayNodeProvider.getNewArrayNode();
            ValueNode length = arrayNode.length();
            Stamp returnStamp = arrayNode.stamp(NodeView.DEFAULT);
            NewArrayFillNode fillNode = graph.add(
                        new NewArrayFillNode(stamp,
                                                returnStamp,
                                                sizeOfArray,
                                                length,
                                                arrayNodeProvider.getArrayBaseOffset(),
                                                arrayNodeProvider.getElementSize()));
            // The fill node takes over the allocation's state-before before it replaces the
            // allocation in the fixed chain.
            fillNode.setStateBefore(arrayNode.stateBefore());
            // Puts the fill node in the allocation's place in control flow and moves the
            // allocation's usages to it.
            graph.replaceFixedWithFixed(arrayNode, fillNode);
        }
    }
}

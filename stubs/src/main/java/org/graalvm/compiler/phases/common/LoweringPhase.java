/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.common;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.extended.AnchoringNode;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.nodes.spi.CoreProvidersImpl;
import org.graalvm.compiler.nodes.spi.Lowerable;
import org.graalvm.compiler.nodes.spi.LoweringTool;
import org.graalvm.compiler.phases.BasePhase;

/**
 * Host phase lowering nodes for one stage: it canonicalizes the graph, then hands each
 * {@link Lowerable} node to its lowering, with a tool for the phase's stage.
 */
public class LoweringPhase extends BasePhase<CoreProviders> {
    private final CanonicalizerPhase canonicalizer;
    private final LoweringTool.StandardLoweringStage loweringStage;

    public LoweringPhase(CanonicalizerPhase canonicalizer, LoweringTool.StandardLoweringStage loweringStage) {
        this.canonicalizer = canonicalizer;
        this.loweringStage = loweringStage;
    }

    public LoweringTool.StandardLoweringStage getLoweringStage() {
        return loweringStage;
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        canonicalizer.apply(graph, context);
        // This is one pass over a snapshot, so Lowerable nodes that a lowering adds are not
        // lowered here; Graal repeats lowering rounds until they add no new nodes.
        for (Node node : graph.getNodes().snapshot()) {
            if (node.isAlive() && node instanceof Lowerable) {
                ((Lowerable) node).lower(new Tool(context, node));
            }
        }
    }

    /**
     * The tool for one node: the context's providers, the phase's stage, the fixed node before the node
     * and the begin node of its block as guard anchor (none for a floating node, which the stand-in
     * does not schedule).
     */
    private final class Tool extends CoreProvidersImpl implements LoweringTool {
        private final FixedNode lastFixed;

        Tool(CoreProviders providers, Node node) {
            super(providers);
            // A floating node gets no last fixed node here; Graal places it by a schedule.
            this.lastFixed = node instanceof FixedNode ? (FixedNode) node.predecessor() : null;
        }

        @Override
        public LoweringStage getLoweringStage() {
            return loweringStage;
        }

        @Override
        public FixedNode lastFixedNode() {
            return lastFixed;
        }

        @Override
        public AnchoringNode getCurrentGuardAnchor() {
            Node n = lastFixed;
            while (n != null && !(n instanceof AnchoringNode)) {
                n = n.predecessor();
            }
            return (AnchoringNode) n;
        }
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.common;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.calc.FloatingNode;
import org.graalvm.compiler.nodes.util.GraphUtil;
import org.graalvm.compiler.phases.Phase;

/** Deletes floating nodes that nothing uses. */
public class DeadCodeEliminationPhase extends Phase {
    @Override
    protected void run(StructuredGraph graph) {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (Node node : graph.getNodes().snapshot()) {
                // Here floating nodes that only use each other stay; Graal's phase deletes every
                // node that cannot be reached from the start.
                if (node.isAlive() && node instanceof FloatingNode && node.hasNoUsages() && !(node instanceof ParameterNode)) {
                    GraphUtil.killWithUnusedFloatingInputs(node);
                    changed = true;
                }
            }
        }
    }
}

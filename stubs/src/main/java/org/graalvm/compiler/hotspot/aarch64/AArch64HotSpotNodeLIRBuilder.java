/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.hotspot.aarch64;

import org.graalvm.compiler.core.aarch64.AArch64NodeMatchRules;
import org.graalvm.compiler.core.gen.NodeLIRBuilder;
import org.graalvm.compiler.lir.gen.LIRGeneratorTool;
import org.graalvm.compiler.nodes.StructuredGraph;

/** The node-LIR builder of AArch64 on HotSpot. */
public class AArch64HotSpotNodeLIRBuilder extends NodeLIRBuilder {
    /**
     * Adds nothing here; the host's builder emits HotSpot calls and safepoints.
     */
    public AArch64HotSpotNodeLIRBuilder(StructuredGraph graph, LIRGeneratorTool gen, AArch64NodeMatchRules nodeMatchRules) {
        super(graph, gen, nodeMatchRules);
    }
}

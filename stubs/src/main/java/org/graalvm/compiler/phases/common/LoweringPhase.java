/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.common;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.nodes.spi.LoweringTool;
import org.graalvm.compiler.phases.BasePhase;

/** Host phase lowering nodes for one stage; the stand-in leaves the graph as it is. */
public class LoweringPhase extends BasePhase<CoreProviders> {
    private final LoweringTool.StandardLoweringStage loweringStage;

    public LoweringPhase(CanonicalizerPhase canonicalizer, LoweringTool.StandardLoweringStage loweringStage) {
        this.loweringStage = loweringStage;
    }

    public LoweringTool.StandardLoweringStage getLoweringStage() {
        return loweringStage;
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.common;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.StructuredGraph.StageFlag;
import org.graalvm.compiler.phases.Phase;

/** Host phase turning address nodes into the target's addressing modes; the stand-in leaves the graph as it is. */
public class AddressLoweringPhase extends Phase {
    /** How a target forms its addresses. */
    public abstract static class AddressLowering {
    }

    public AddressLoweringPhase(AddressLowering lowering) {
    }

    @Override
    protected void run(StructuredGraph graph) {
    }

    @Override
    protected void updateGraphState(StructuredGraph graph) {
        graph.setAfterStage(StageFlag.ADDRESS_LOWERING);
    }
}

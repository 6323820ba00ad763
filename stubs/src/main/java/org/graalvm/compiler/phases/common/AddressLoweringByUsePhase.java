/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.common;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.StructuredGraph.StageFlag;
import org.graalvm.compiler.phases.Phase;

/** Host phase forming each address for the access that uses it; the stand-in leaves the graph as it is. */
public class AddressLoweringByUsePhase extends Phase {
    /** How a target forms the address of an access. */
    public abstract static class AddressLoweringByUse {
    }

    public AddressLoweringByUsePhase(AddressLoweringByUse lowering) {
    }

    @Override
    protected void run(StructuredGraph graph) {
    }

    @Override
    protected void updateGraphState(StructuredGraph graph) {
        graph.setAfterStage(StageFlag.ADDRESS_LOWERING);
    }
}

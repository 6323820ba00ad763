/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.common;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.StructuredGraph.StageFlag;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.memory.address.AddressNode;
import org.graalvm.compiler.nodes.memory.address.OffsetAddressNode;
import org.graalvm.compiler.nodes.util.GraphUtil;
import org.graalvm.compiler.phases.Phase;

/** Host phase turning each base + offset address into the target's address node. */
public class AddressLoweringPhase extends Phase {
    /** How a target forms its addresses. */
    public abstract static class AddressLowering {
        /** The target's address node for base + offset, not yet added to the graph. */
        public abstract AddressNode lower(ValueNode base, ValueNode offset);
    }

    private final AddressLowering lowering;

    public AddressLoweringPhase(AddressLowering lowering) {
        this.lowering = lowering;
    }

    @Override
    protected void run(StructuredGraph graph) {
        for (OffsetAddressNode address : graph.getNodes().filter(OffsetAddressNode.class).snapshot()) {
            address.replaceAtUsages(graph.addOrUniqueWithInputs(lowering.lower(address.getBase(), address.getOffset())));
            GraphUtil.killWithUnusedFloatingInputs(address);
        }
    }

    @Override
    protected void updateGraphState(StructuredGraph graph) {
        graph.setAfterStage(StageFlag.ADDRESS_LOWERING);
    }
}

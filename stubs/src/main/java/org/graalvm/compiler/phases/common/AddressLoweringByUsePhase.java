/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.common;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.StructuredGraph.StageFlag;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.memory.AbstractWriteNode;
import org.graalvm.compiler.nodes.memory.address.AddressNode;
import org.graalvm.compiler.nodes.memory.address.OffsetAddressNode;
import org.graalvm.compiler.nodes.util.GraphUtil;
import org.graalvm.compiler.phases.Phase;

/** Host phase giving each access of a base + offset address the target's address node for that access. */
public class AddressLoweringByUsePhase extends Phase {
    /** How a target forms the address of an access. */
    public abstract static class AddressLoweringByUse {
        /** The target's address node for the access of a value of the stamp at the address, not yet added to the graph. */
        public abstract AddressNode lower(Stamp stamp, AddressNode address);
    }

    private final AddressLoweringByUse lowering;

    public AddressLoweringByUsePhase(AddressLoweringByUse lowering) {
        this.lowering = lowering;
    }

    @Override
    protected void run(StructuredGraph graph) {
        for (OffsetAddressNode address : graph.getNodes().filter(OffsetAddressNode.class).snapshot()) {
            for (Node use : address.usages().snapshot()) {
                ValueNode access = (ValueNode) use;
                // For a read, the stamp of the read node itself is used, whereas the host asks the
                // read for its access stamp; only writes look at the stored value.
                Stamp stamp = (access instanceof AbstractWriteNode ? ((AbstractWriteNode) access).value() : access).stamp(NodeView.DEFAULT);
                use.replaceAllInputs(address, graph.addOrUniqueWithInputs(lowering.lower(stamp, address)));
            }
            GraphUtil.killWithUnusedFloatingInputs(address);
        }
    }

    @Override
    protected void updateGraphState(StructuredGraph graph) {
        graph.setAfterStage(StageFlag.ADDRESS_LOWERING);
    }
}

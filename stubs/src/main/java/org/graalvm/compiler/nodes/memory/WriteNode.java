/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.memory;

import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.memory.address.AddressNode;
import org.graalvm.compiler.nodes.spi.LIRLowerable;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;
import org.graalvm.word.LocationIdentity;

@NodeInfo(nameTemplate = "Write#{p#location/s}", cycles = NodeCycles.CYCLES_2, size = NodeSize.SIZE_1)
public class WriteNode extends AbstractWriteNode implements LIRLowerable {
    public static final NodeClass<WriteNode> TYPE = NodeClass.create(WriteNode.class);

    public WriteNode(AddressNode address, LocationIdentity location, ValueNode value, BarrierType barrierType) {
        this(TYPE, address, location, value, barrierType);
    }

    protected WriteNode(NodeClass<? extends WriteNode> c, AddressNode address, LocationIdentity location, ValueNode value, BarrierType barrierType) {
        super(c, address, location, value, barrierType);
    }

    @Override
    public void generate(NodeLIRBuilderTool gen) {
        // This stub always passes null as the frame state, so the store carries no state for an
        // implicit null check, unlike Graal's WriteNode, which passes gen.state(this).
        gen.getLIRGeneratorTool().getArithmetic().emitStore(gen.getLIRGeneratorTool().getLIRKind(value().stamp(org.graalvm.compiler.nodes.NodeView.DEFAULT)), gen.operand(getAddress()),
                        gen.operand(value()), null);
    }
}

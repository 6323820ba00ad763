/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.amd64;

import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.lir.amd64.AMD64AddressValue;
import org.graalvm.compiler.lir.gen.LIRGeneratorTool;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.memory.address.AddressNode;
import org.graalvm.compiler.nodes.spi.LIRLowerable;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

/** An AMD64 memory operand: base + index * scale + displacement, the index optional. */
@NodeInfo(allowedUsageTypes = InputType.Association, cycles = NodeCycles.CYCLES_0, size = NodeSize.SIZE_0)
public final class AMD64AddressNode extends AddressNode implements LIRLowerable {
    public static final NodeClass<AMD64AddressNode> TYPE = NodeClass.create(AMD64AddressNode.class);

    @Input ValueNode base;
    @OptionalInput ValueNode index;
    private final int scale;
    private final int displacement;

    public AMD64AddressNode(ValueNode base, ValueNode index, int scale, int displacement) {
        super(TYPE);
        this.base = base;
        this.index = index;
        this.scale = scale;
        this.displacement = displacement;
    }

    @Override
    public ValueNode getBase() {
        return base;
    }

    @Override
    public ValueNode getIndex() {
        return index;
    }

    @Override
    public void generate(NodeLIRBuilderTool gen) {
        // The base must not be null here; the real node allows a missing base and passes an
        // illegal value for it.
        LIRGeneratorTool tool = gen.getLIRGeneratorTool();
        gen.setResult(this, new AMD64AddressValue(tool.getLIRKind(stamp(NodeView.DEFAULT)), tool.asAllocatable(gen.operand(base)),
                        index == null ? null : tool.asAllocatable(gen.operand(index)), scale, displacement));
    }
}

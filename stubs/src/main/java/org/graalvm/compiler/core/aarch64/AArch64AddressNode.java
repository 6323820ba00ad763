/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.aarch64;

import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.lir.aarch64.AArch64AddressValue;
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

/** An AArch64 memory operand: base + displacement, or base + (index << shift). */
@NodeInfo(allowedUsageTypes = InputType.Association, cycles = NodeCycles.CYCLES_0, size = NodeSize.SIZE_0)
public final class AArch64AddressNode extends AddressNode implements LIRLowerable {
    public static final NodeClass<AArch64AddressNode> TYPE = NodeClass.create(AArch64AddressNode.class);

    @Input ValueNode base;
    @OptionalInput ValueNode index;
    private final int shift;
    private final int displacement;

    public AArch64AddressNode(ValueNode base, ValueNode index, int shift, int displacement) {
        super(TYPE);
        this.base = base;
        this.index = index;
        this.shift = shift;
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
        LIRGeneratorTool tool = gen.getLIRGeneratorTool();
        gen.setResult(this, new AArch64AddressValue(tool.getLIRKind(stamp(NodeView.DEFAULT)), tool.asAllocatable(gen.operand(base)),
                        index == null ? null : tool.asAllocatable(gen.operand(index)), shift, displacement));
    }
}

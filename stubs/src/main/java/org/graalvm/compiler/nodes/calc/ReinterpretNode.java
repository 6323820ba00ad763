/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.calc;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.lir.gen.ArithmeticLIRGeneratorTool;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.spi.ArithmeticLIRLowerable;
import org.graalvm.compiler.nodes.spi.CanonicalizerTool;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

/** Reads the bits of a value as a value of another stamp of the same size. */
@NodeInfo(cycles = NodeCycles.CYCLES_1, size = NodeSize.SIZE_1)
public final class ReinterpretNode extends UnaryNode implements ArithmeticLIRLowerable {
    public static final NodeClass<ReinterpretNode> TYPE = NodeClass.create(ReinterpretNode.class);

    public ReinterpretNode(Stamp to, ValueNode value) {
        super(TYPE, to, value);
    }

    public static ValueNode create(Stamp to, ValueNode value, NodeView view) {
        if (to.equals(value.stamp(view))) {
            return value;
        }
        return new ReinterpretNode(to, value);
    }

    @Override
    public ValueNode canonical(CanonicalizerTool tool, ValueNode forValue) {
        // This stub only drops a reinterpret to an unchanged stamp, while Graal also folds a
        // constant input into a new constant.
        return forValue.stamp(NodeView.DEFAULT).equals(stamp(NodeView.DEFAULT)) ? forValue : this;
    }

    @Override
    public void generate(NodeLIRBuilderTool builder, ArithmeticLIRGeneratorTool gen) {
        builder.setResult(this, gen.emitReinterpret(builder.getLIRGeneratorTool().getLIRKind(stamp(NodeView.DEFAULT)), builder.operand(getValue())));
    }
}

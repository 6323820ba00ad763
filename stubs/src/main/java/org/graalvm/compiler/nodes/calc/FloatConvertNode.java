/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.calc;

import org.graalvm.compiler.core.common.calc.FloatConvert;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable;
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

/** Converts between integer and floating-point values; its stamp is the conversion of its input's. */
@NodeInfo(cycles = NodeCycles.CYCLES_8, size = NodeSize.SIZE_1)
public final class FloatConvertNode extends UnaryNode implements ArithmeticLIRLowerable {
    public static final NodeClass<FloatConvertNode> TYPE = NodeClass.create(FloatConvertNode.class);

    private final FloatConvert op;

    public FloatConvertNode(FloatConvert op, ValueNode input) {
        super(TYPE, ArithmeticOpTable.forStamp(input.stamp(NodeView.DEFAULT)).getFloatConvert(op).foldStamp(input.stamp(NodeView.DEFAULT)), input);
        this.op = op;
    }

    public FloatConvert getFloatConvert() {
        return op;
    }

    @Override
    public ValueNode canonical(CanonicalizerTool tool, ValueNode forValue) {
        // Graal's FloatConvertNode folds a constant input and removes a lossless conversion that
        // is undone by its reverse; this stub always keeps the node.
        return this;
    }

    @Override
    public void generate(NodeLIRBuilderTool builder, ArithmeticLIRGeneratorTool gen) {
        builder.setResult(this, gen.emitFloatConvert(op, builder.operand(getValue())));
    }
}

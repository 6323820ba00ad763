/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.calc;

import org.graalvm.compiler.core.common.calc.FloatConvert;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.lir.gen.ArithmeticLIRGeneratorTool;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.spi.ArithmeticLIRLowerable;
import org.graalvm.compiler.nodes.spi.CanonicalizerTool;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

import jdk.vm.ci.meta.JavaKind;

/** Converts between integer and floating-point values. */
@NodeInfo(cycles = NodeCycles.CYCLES_8, size = NodeSize.SIZE_1)
public final class FloatConvertNode extends UnaryNode implements ArithmeticLIRLowerable {
    public static final NodeClass<FloatConvertNode> TYPE = NodeClass.create(FloatConvertNode.class);

    private final FloatConvert op;

    public FloatConvertNode(FloatConvert op, ValueNode input) {
        super(TYPE, StampFactory.forKind(resultKind(op)), input);
        this.op = op;
    }

    static JavaKind resultKind(FloatConvert op) {
        switch (op) {
            case F2I:
            case D2I:
                return JavaKind.Int;
            case F2L:
            case D2L:
                return JavaKind.Long;
            case I2F:
            case L2F:
            case D2F:
                return JavaKind.Float;
            default:
                return JavaKind.Double;
        }
    }

    public FloatConvert getFloatConvert() {
        return op;
    }

    @Override
    public ValueNode canonical(CanonicalizerTool tool, ValueNode forValue) {
        return this;
    }

    @Override
    public void generate(NodeLIRBuilderTool builder, ArithmeticLIRGeneratorTool gen) {
        builder.setResult(this, gen.emitFloatConvert(op, builder.operand(getValue())));
    }
}

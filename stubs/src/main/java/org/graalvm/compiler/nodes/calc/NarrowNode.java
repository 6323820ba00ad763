/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.calc;

import org.graalvm.compiler.core.common.type.ArithmeticOpTable;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.IntegerConvertOp;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.IntegerConvertOp.Narrow;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.lir.gen.ArithmeticLIRGeneratorTool;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.spi.CanonicalizerTool;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

@NodeInfo
public final class NarrowNode extends IntegerConvertNode<Narrow> {
    public static final NodeClass<NarrowNode> TYPE = NodeClass.create(NarrowNode.class);

    public NarrowNode(ValueNode input, int resultBits) {
        this(input, bitsOf(input), resultBits);
    }

    public NarrowNode(ValueNode input, int inputBits, int resultBits) {
        super(TYPE, ArithmeticOpTable.forStamp(input.stamp(NodeView.DEFAULT)).getNarrow(), inputBits, resultBits, input);
    }

    public static ValueNode create(ValueNode input, int resultBits, NodeView view) {
        return create(input, bitsOf(input), resultBits, view);
    }

    public static ValueNode create(ValueNode input, int inputBits, int resultBits, NodeView view) {
        if (inputBits == resultBits) {
            return input;
        }
        IntegerConvertOp<Narrow> op = ArithmeticOpTable.forStamp(input.stamp(view)).getNarrow();
        if (input.isConstant()) {
            return ConstantNode.forConstant(op.foldStamp(inputBits, resultBits, input.stamp(view)), op.foldConstant(inputBits, resultBits, input.asConstant()), null);
        }
        return new NarrowNode(input, inputBits, resultBits);
    }

    /** Narrowing a value that was extended from the result width gives that value back. */
    @Override
    public ValueNode canonical(CanonicalizerTool tool, ValueNode forValue) {
        // This stub keeps a narrow of a narrow, or of an extension from any other width, as it is,
        // while Graal's NarrowNode merges those into one conversion.
        if ((forValue instanceof SignExtendNode || forValue instanceof ZeroExtendNode) && ((IntegerConvertNode<?>) forValue).getInputBits() == resultBits) {
            return ((IntegerConvertNode<?>) forValue).getValue();
        }
        return super.canonical(tool, forValue);
    }

    @Override
    protected IntegerConvertOp<Narrow> getOp(ArithmeticOpTable table) {
        return table.getNarrow();
    }

    @Override
    public void generate(NodeLIRBuilderTool nodeValueMap, ArithmeticLIRGeneratorTool gen) {
        nodeValueMap.setResult(this, gen.emitNarrow(nodeValueMap.operand(getValue()), getResultBits()));
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.calc;

import org.graalvm.compiler.core.common.type.ArithmeticOpTable;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.IntegerConvertOp;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.IntegerConvertOp.SignExtend;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.lir.gen.ArithmeticLIRGeneratorTool;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

@NodeInfo
public final class SignExtendNode extends IntegerConvertNode<SignExtend> {
    public static final NodeClass<SignExtendNode> TYPE = NodeClass.create(SignExtendNode.class);

    public SignExtendNode(ValueNode input, int resultBits) {
        this(input, bitsOf(input), resultBits);
    }

    public SignExtendNode(ValueNode input, int inputBits, int resultBits) {
        super(TYPE, ArithmeticOpTable.forStamp(input.stamp(NodeView.DEFAULT)).getSignExtend(), inputBits, resultBits, input);
    }

    public static ValueNode create(ValueNode input, int resultBits, NodeView view) {
        return create(input, bitsOf(input), resultBits, view);
    }

    /**
     * Apart from returning the input when the widths match and folding a constant, this stub
     * always builds a new node. Graal's SignExtendNode also simplifies a sign extension of another
     * sign extension.
     */
    public static ValueNode create(ValueNode input, int inputBits, int resultBits, NodeView view) {
        if (inputBits == resultBits) {
            return input;
        }
        IntegerConvertOp<SignExtend> op = ArithmeticOpTable.forStamp(input.stamp(view)).getSignExtend();
        if (input.isConstant()) {
            return ConstantNode.forConstant(op.foldStamp(inputBits, resultBits, input.stamp(view)), op.foldConstant(inputBits, resultBits, input.asConstant()), null);
        }
        return new SignExtendNode(input, inputBits, resultBits);
    }

    @Override
    protected IntegerConvertOp<SignExtend> getOp(ArithmeticOpTable table) {
        return table.getSignExtend();
    }

    @Override
    public void generate(NodeLIRBuilderTool nodeValueMap, ArithmeticLIRGeneratorTool gen) {
        nodeValueMap.setResult(this, gen.emitSignExtend(nodeValueMap.operand(getValue()), getInputBits(), getResultBits()));
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.replacements.nodes.arithmetic;

import org.graalvm.compiler.core.common.type.PrimitiveStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.lir.gen.ArithmeticLIRGeneratorTool;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.BinaryNode;
import org.graalvm.compiler.nodes.spi.ArithmeticLIRLowerable;
import org.graalvm.compiler.nodes.spi.CanonicalizerTool;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

import jdk.vm.ci.code.CodeUtil;

/** The upper half of the double-width product of the two values taken as unsigned. */
@NodeInfo(shortName = "|*H|")
public final class UnsignedMulHighNode extends BinaryNode implements ArithmeticLIRLowerable {
    public static final NodeClass<UnsignedMulHighNode> TYPE = NodeClass.create(UnsignedMulHighNode.class);

    public UnsignedMulHighNode(ValueNode x, ValueNode y) {
        super(TYPE, x.stamp(NodeView.DEFAULT).unrestricted(), x, y);
    }

    @Override
    public Stamp foldStamp(Stamp stampX, Stamp stampY) {
        return stampX.unrestricted();
    }

    @Override
    public Node canonical(CanonicalizerTool tool, ValueNode forX, ValueNode forY) {
        if (forX.isJavaConstant() && forY.isJavaConstant()) {
            int bits = PrimitiveStamp.getBits(stamp(NodeView.DEFAULT));
            return ConstantNode.forIntegerBits(bits, multiplyHigh(forX.asJavaConstant().asLong(), forY.asJavaConstant().asLong(), bits));
        }
        return this;
    }

    @Override
    public void generate(NodeLIRBuilderTool builder, ArithmeticLIRGeneratorTool gen) {
        builder.setResult(this, gen.emitUMulHigh(builder.operand(getX()), builder.operand(getY())));
    }

    private static long multiplyHigh(long a, long b, int bits) {
        if (bits == 64) {
            // the signed high half, corrected for the operands whose top bit is set
            return Math.multiplyHigh(a, b) + ((a >> 63) & b) + ((b >> 63) & a);
        }
        long mask = CodeUtil.mask(bits);
        return ((a & mask) * (b & mask)) >>> bits;
    }
}

/*
 * Reduces every lane of a vector to their unsigned maximum, producing a scalar integer that is
 * bits wide. Canonicalization delegates to fold. When the input is a vector constant whose
 * elements are all Java constants, fold computes the maximum at compile time and replaces the node
 * with an integer constant. Otherwise generate emits a single AArch64 across-vector UMAX
 * instruction. Operation currently has only UNSIGNED_MAX, and the default branches in both fold
 * and generate throw.
 */
package com.oracle.graal.enterprise.aarch64;

import com.oracle.graal.enterprise.vectorplugins.VectorConstant;

import jdk.vm.ci.aarch64.AArch64Kind;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.Value;

import org.graalvm.compiler.core.common.NumUtil;
import org.graalvm.compiler.core.common.calc.UnsignedMath;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.lir.Variable;
import org.graalvm.compiler.lir.aarch64.AArch64AcrossVectorOp;
import org.graalvm.compiler.lir.gen.LIRGeneratorTool;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.UnaryNode;
import org.graalvm.compiler.nodes.spi.CanonicalizerTool;
import org.graalvm.compiler.nodes.spi.LIRLowerable;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

@NodeInfo(cycles = NodeCycles.CYCLES_2, size = NodeSize.SIZE_4)
public class UnsignedMaxNode extends UnaryNode implements LIRLowerable {
    public static final NodeClass<UnsignedMaxNode> TYPE = NodeClass.create(UnsignedMaxNode.class);

    public enum Operation {
        UNSIGNED_MAX;

        /**
         * Enum.valueOf throws IllegalArgumentException for an unknown name and
         * NullPointerException for null.
         */
        public static Operation fromName(String name) {
            return Enum.valueOf(Operation.class, name);
        }
    }

    private Operation op;
    private int bits;

    public UnsignedMaxNode(Operation op, int bits, ValueNode value) {
        // The node's stamp is a scalar integer of the lane width, not a vector, and the assert
        // restricts bits to the four supported lane sizes.
        super(TYPE, StampFactory.forInteger(bits), value);
        assert bits == 8 || bits == 16 || bits == 32 || bits == 64;
        this.op = op;
        this.bits = bits;
    }

    public Node fold(CanonicalizerTool tool, ValueNode forValue) {
        // Only a vector constant is folded; any other input keeps the node unchanged.
        if (forValue.asConstant() instanceof VectorConstant) {
            VectorConstant src = (VectorConstant) forValue.asConstant();
            assert src.getLength() > 0;
            // 0 is the identity of an unsigned maximum
            long dst = 0;
            for (Constant constant : src.getElements()) {
                // A single non-Java constant element abandons the whole fold.
                if (!(constant instanceof JavaConstant)) {
                    return this;
                }
                // Masking to the lane width makes negative lanes compare as large unsigned values;
                // with bits 8, a lane holding -1 becomes 255.
                long val = ((JavaConstant) constant).asLong() & NumUtil.getNbitNumberLong(bits);
                switch (op) {
                    case UNSIGNED_MAX:
                        // For byte lanes 3, -56 and 7, the masked values are 3, 200 and 7, so dst
                        // ends as 200.
                        dst = UnsignedMath.aboveOrEqual(dst, val) ? dst : val;
                        break;
                    default:
                        throw GraalError.shouldNotReachHere();
                }
            }
            // The constant has the lane width of the node's own stamp.
            return ConstantNode.forIntegerBits(bits, dst);
        }
        return this;
    }

    @Override
    public void generate(NodeLIRBuilderTool gen) {
        LIRGeneratorTool tool = gen.getLIRGeneratorTool();

        Value input = gen.operand(value);
        // 64-bit lanes get a DOUBLE result kind and every narrower width gets SINGLE, so 8- and
        // 16-bit maxima also land in a 32-bit scalar kind.
        Variable result = tool.newVariable(input.getValueKind().changeType(bits == 64 ? AArch64Kind.DOUBLE : AArch64Kind.SINGLE));
        switch (op) {
            case UNSIGNED_MAX:
                // asAllocatable makes sure the source vector is in an allocatable location before
                // it is used as the instruction's operand.
                tool.append(new AArch64AcrossVectorOp.ASIMDOp(AArch64AcrossVectorOp.UMAX, result, tool.asAllocatable(input)));
                break;
            default:
                throw GraalError.shouldNotReachHere();
        }
        gen.setResult(this, result);
    }

    @Override
    public Node canonical(CanonicalizerTool tool, ValueNode forValue) {
        return fold(tool, forValue);
    }
}

/*
 * Defines four fixed graph nodes that each lower to exactly one AES-related LIR instruction on
 * four-int vectors: the unary nodes emit AESMixColumns or AESInvMixColumns, and the binary nodes
 * emit AESEncrypt or AESDecrypt. Each generate method follows the same steps. It fetches the
 * operand of each input through gen.operand, allocates a fresh variable whose kind is copied from
 * the first input, appends the instruction, and binds the variable as the node's result. No state
 * is shared between the nodes apart from the common result stamp.
 */
package com.oracle.graal.enterprise.aarch64;

import com.oracle.graal.enterprise.simd.AESInstructions.AESDecrypt;
import com.oracle.graal.enterprise.simd.AESInstructions.AESEncrypt;
import com.oracle.graal.enterprise.simd.AESInstructions.AESInvMixColumns;
import com.oracle.graal.enterprise.simd.AESInstructions.AESMixColumns;
import com.oracle.graal.enterprise.vectorplugins.VectorStamp;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.Value;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.lir.Variable;
import org.graalvm.compiler.lir.gen.LIRGeneratorTool;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.spi.LIRLowerable;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

/**
 * Serves only as a container; every node class inside is static and needs no enclosing instance.
 */
public class AArch64LIRNodes {
    /** Stamp of a vector of four ints, shared by all nodes below. */
    private static final Stamp intStamp = VectorStamp.create(StampFactory.forKind(JavaKind.Int), 4);

    /**
     * The cost annotation gives a fixed estimate of two cycles and size four, identical for all
     * four nodes.
     */
    @NodeInfo(cycles = NodeCycles.CYCLES_2, size = NodeSize.SIZE_4)
    public static class UnaryLIRNode extends FixedWithNextNode implements LIRLowerable {
        /**
         * Each node class registers its own NodeClass descriptor and hands it to the superclass
         * constructor.
         */
        public static final NodeClass<UnaryLIRNode> TYPE = NodeClass.create(UnaryLIRNode.class);

        /**
         * Marked as an input edge so the graph tracks it as a dependency of this node.
         */
        @Input protected ValueNode value;

        public UnaryLIRNode(ValueNode value) {
            // The result stamp is always a four-int vector, whatever stamp the input carries.
            super(TYPE, intStamp);
            this.value = value;
        }

        @Override
        public void generate(NodeLIRBuilderTool gen) {
            LIRGeneratorTool tool = gen.getLIRGeneratorTool();

            Value input = gen.operand(value);
            // Copying the input's value kind gives the result the same register class and width as
            // the operand.
            Variable result = tool.newVariable(input.getValueKind());
            tool.append(new AESMixColumns(input, result));

            // Binding the variable here is what lets later users of this node find its value
            // through gen.operand.
            gen.setResult(this, result);
        }

    }

    @NodeInfo(cycles = NodeCycles.CYCLES_2, size = NodeSize.SIZE_4)
    public static class UnaryLIRAltNode extends FixedWithNextNode implements LIRLowerable {
        public static final NodeClass<UnaryLIRAltNode> TYPE = NodeClass.create(UnaryLIRAltNode.class);

        @Input protected ValueNode value;

        public UnaryLIRAltNode(ValueNode value) {
            super(TYPE, intStamp);
            this.value = value;
        }

        @Override
        public void generate(NodeLIRBuilderTool gen) {
            LIRGeneratorTool tool = gen.getLIRGeneratorTool();

            Value input = gen.operand(value);
            Variable result = tool.newVariable(input.getValueKind());
            // Identical to UnaryLIRNode except for the instruction appended.
            tool.append(new AESInvMixColumns(input, result));

            gen.setResult(this, result);
        }

    }

    @NodeInfo(cycles = NodeCycles.CYCLES_2, size = NodeSize.SIZE_4)
    public static class BinaryLIRNode extends FixedWithNextNode implements LIRLowerable {
        public static final NodeClass<BinaryLIRNode> TYPE = NodeClass.create(BinaryLIRNode.class);

        /**
         * The fields are declared right-then-left while the constructor takes left first, so
         * callers must follow the constructor's parameter order.
         */
        @Input protected ValueNode right;
        @Input protected ValueNode left;

        public BinaryLIRNode(ValueNode left, ValueNode right) {
            super(TYPE, intStamp);
            this.right = right;
            this.left = left;
        }

        @Override
        public void generate(NodeLIRBuilderTool gen) {
            LIRGeneratorTool tool = gen.getLIRGeneratorTool();

            Value inputLeft = gen.operand(left);
            Value inputRight = gen.operand(right);
            // The result kind comes from the left operand only; the right operand's kind is not
            // consulted.
            Variable result = tool.newVariable(inputLeft.getValueKind());
            // The left operand fills the first source slot and the right operand is passed after
            // the result.
            tool.append(new AESEncrypt(inputLeft, result, inputRight));

            gen.setResult(this, result);
        }

    }

    @NodeInfo(cycles = NodeCycles.CYCLES_2, size = NodeSize.SIZE_4)
    public static class BinaryLIRAltNode extends FixedWithNextNode implements LIRLowerable {
        public static final NodeClass<BinaryLIRAltNode> TYPE = NodeClass.create(BinaryLIRAltNode.class);

        @Input protected ValueNode right;
        @Input protected ValueNode left;

        public BinaryLIRAltNode(ValueNode left, ValueNode right) {
            super(TYPE, intStamp);
            this.right = right;
            this.left = left;
        }

        @Override
        public void generate(NodeLIRBuilderTool gen) {
            LIRGeneratorTool tool = gen.getLIRGeneratorTool();

            Value inputLeft = gen.operand(left);
            Value inputRight = gen.operand(right);
            Variable result = tool.newVariable(inputLeft.getValueKind());
            // Same operand layout as BinaryLIRNode, with AESDecrypt appended in place of
            // AESEncrypt.
            tool.append(new AESDecrypt(inputLeft, result, inputRight));

            gen.setResult(this, result);
        }

    }
}

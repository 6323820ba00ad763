/*
 * Builds a permute node for arbitrary lane rearrangements of one vector and expands it into AMD64
 * byte or word shuffles. create takes the element size in bytes from the cost model and derives
 * the result stamp from the indices. generate first turns the lane indices into a byte table. For
 * a ZMM register it then loads a word-index constant and uses VPERMW. Otherwise it uses VPSHUFB
 * tables, adding a lane swap and a merge when bytes cross the 128-bit boundary.
 */
package com.oracle.graal.enterprise.vector2;

import com.oracle.graal.enterprise.vectorcore.VectorCostModel;
import com.oracle.graal.enterprise.vectorplugins.ShuffleNode;
import com.oracle.graal.enterprise.vectorplugins.VectorStamp;

import jdk.vm.ci.amd64.AMD64Kind;
import jdk.vm.ci.meta.AllocatableValue;

import org.graalvm.compiler.asm.amd64.AMD64Assembler.VexRMIOp;
import org.graalvm.compiler.asm.amd64.AMD64Assembler.VexRVMOp;
import org.graalvm.compiler.asm.amd64.AVXKind;
import org.graalvm.compiler.asm.amd64.AVXKind.AVXSize;
import org.graalvm.compiler.core.common.LIRKind;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.lir.Variable;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorBinary.AVXBinaryOp;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorMove.MoveFromArrayConstOp;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorShuffle.ConstShuffleBytesOp;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorShuffle.Insert128Op;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorShuffle.ShuffleWordOp;
import org.graalvm.compiler.lir.asm.ArrayDataPointerConstant;
import org.graalvm.compiler.lir.gen.LIRGeneratorTool;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.UnaryNode;
import org.graalvm.compiler.nodes.spi.CanonicalizerTool;
import org.graalvm.compiler.nodes.spi.LIRLowerable;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

/**
 * Creates the generic AMD64 permute of the lanes of one vector, for the selectors that no
 * immediate shuffle ({@link AMD64VectorShuffleNode}) can do.
 */
public final class VectorPermuteFactory {
    private VectorPermuteFactory() {
    }

    /** Lane i of the result is lane {@code indices[i]} of the value; -1 leaves the lane undefined. */
    public static ValueNode create(VectorCostModel costModel, ValueNode value, int[] indices) {
        Stamp stamp = value.stamp(NodeView.DEFAULT);
        // Lane 0's element stamp stands for every lane, so one element size serves the whole byte
        // table.
        int elementSize = costModel.getElementSize(((VectorStamp) stamp).getElementStamp(0));
        return new PermuteNode(ShuffleNode.shuffleStamp(stamp, indices), value, indices, elementSize);
    }

    /**
     * Permutes the bytes of a vector by a constant table. Up to 32 bytes, VPSHUFB picks the bytes
     * of each 128-bit lane; bytes from the other lane are picked from a copy with both lanes
     * swapped (VPERMQ), and picks from both lanes are merged with VPOR. In a ZMM register the
     * words are permuted with VPERMW.
     */
    @NodeInfo(cycles = NodeCycles.CYCLES_4, size = NodeSize.SIZE_4)
    public static final class PermuteNode extends UnaryNode implements LIRLowerable {
        public static final NodeClass<PermuteNode> TYPE = NodeClass.create(PermuteNode.class);

        /** A VPSHUFB table byte that clears its result byte. */
        private static final byte ZERO = (byte) 0x80;

        /**
         * One source lane per result lane; byteTable treats lanes past its length as undefined.
         */
        protected final int[] indices;

        /** The size of one vector element in bytes. */
        private final int elementSize;

        protected PermuteNode(Stamp stamp, ValueNode value, int[] indices, int elementSize) {
            super(TYPE, stamp, value);
            this.indices = indices;
            this.elementSize = elementSize;
        }

        @Override
        public Node canonical(CanonicalizerTool tool, ValueNode forValue) {
            return this;
        }

        /**
         * The source byte of each result byte of a register of the given size, -1 for an undefined
         * one. With elementSize 4 and indices {1, 0}, the table starts 4,5,6,7,0,1,2,3.
         */
        int[] byteTable(int bytes) {
            int[] table = new int[bytes];
            for (int i = 0; i < bytes; i++) {
                int lane = i / elementSize;
                // Each byte of a defined lane maps to the same offset inside its source lane. In
                // the example, byte 4 lies in lane 1, which reads lane 0, so it maps to 0 * 4 + 4
                // % 4 = 0.
                table[i] = lane < indices.length && indices[lane] >= 0 ? indices[lane] * elementSize + i % elementSize : -1;
            }
            return table;
        }

        @Override
        public void generate(NodeLIRBuilderTool gen) {
            LIRGeneratorTool tool = gen.getLIRGeneratorTool();
            AllocatableValue input = tool.asAllocatable(gen.operand(getValue()));
            LIRKind resultKind = tool.getLIRKind(stamp(NodeView.DEFAULT));
            Variable result = tool.newVariable(resultKind);
            AVXSize resultSize = AVXKind.getRegisterSize((AMD64Kind) resultKind.getPlatformKind());
            if (AVXKind.getRegisterSize(input) == AVXSize.ZMM || resultSize == AVXSize.ZMM) {
                GraalError.guarantee(elementSize > 1, "no byte permute of a ZMM register");
                // The table always covers a full 64-byte register, whatever the result size.
                int[] table = byteTable(AVXSize.ZMM.getBytes());
                short[] words = new short[table.length / 2];
                for (int i = 0; i < words.length; i++) {
                    // VPERMW moves whole words, so each word takes its first byte's source divided
                    // by two, and an undefined word reads word 0. This works only when both bytes
                    // of a word come from one element, which is why a one-byte element is refused
                    // above.
                    words[i] = (short) (table[2 * i] < 0 ? 0 : table[2 * i] / 2);
                }
                Variable wordIndices = tool.newVariable(LIRKind.value(AMD64Kind.V512_WORD));
                tool.append(new MoveFromArrayConstOp(wordIndices, new ArrayDataPointerConstant(words, 16)));
                tool.append(new AVXBinaryOp(VexRVMOp.VPERMW, AVXSize.ZMM, result, wordIndices, input));
            } else {
                int[] table = byteTable(resultSize.getBytes());
                // The result is wider than the register it reads: a 32-byte table over a 16-byte
                // input.
                if (table.length > AVXKind.getRegisterSize(input).getBytes()) {
                    // A result wider than its XMM input: with the input in both lanes, every
                    // result byte picks from its own lane.
                    Variable both = tool.newVariable(resultKind);
                    tool.append(new Insert128Op(both, input, input, 1));
                    input = both;
                    for (int i = 16; i < table.length; i++) {
                        // Sources for the upper half now point into the copy held in lane 1, so
                        // they count as same-lane: source 3 at result byte 20 becomes 19.
                        table[i] += table[i] >= 0 ? 16 : 0;
                    }
                }
                byte[] sameLane = new byte[table.length];
                byte[] otherLane = new byte[table.length];
                boolean fromSameLane = false;
                boolean fromOtherLane = false;
                for (int i = 0; i < table.length; i++) {
                    // VPSHUFB only indexes within a 16-byte lane. Each source is therefore filed
                    // under the same or the other lane, both tables hold offsets modulo 16, and
                    // every other byte gets ZERO. An undefined byte is ZERO in both tables.
                    boolean same = table[i] / 16 == i / 16;
                    sameLane[i] = table[i] >= 0 && same ? (byte) (table[i] % 16) : ZERO;
                    otherLane[i] = table[i] >= 0 && !same ? (byte) (table[i] % 16) : ZERO;
                    fromSameLane |= table[i] >= 0 && same;
                    fromOtherLane |= table[i] >= 0 && !same;
                }
                if (!fromOtherLane) {
                    // All sources are in-lane, so a single VPSHUFB is enough.
                    tool.append(new ConstShuffleBytesOp(result, input, sameLane));
                } else {
                    Variable swapped = tool.newVariable(input.getValueKind());
                    // Read with selector's 2-bit field layout, 0x4E takes qwords 2, 3, 0, 1, so
                    // each 128-bit lane of the copy holds the other lane of the input.
                    tool.append(new ShuffleWordOp(VexRMIOp.VPERMQ, swapped, input, 0x4E));
                    if (!fromSameLane) {
                        // Every source crosses lanes, so shuffling the swapped copy alone is
                        // enough.
                        tool.append(new ConstShuffleBytesOp(result, swapped, otherLane));
                    } else {
                        Variable fromSame = tool.newVariable(resultKind);
                        tool.append(new ConstShuffleBytesOp(fromSame, input, sameLane));
                        Variable fromOther = tool.newVariable(resultKind);
                        tool.append(new ConstShuffleBytesOp(fromOther, swapped, otherLane));
                        // Each table zeroes exactly the bytes the other one fills, so OR-ing the
                        // two partial results gives every defined byte once.
                        tool.append(new AVXBinaryOp(VexRVMOp.VPOR, AVXKind.getRegisterSize(result), result, fromSame, fromOther));
                    }
                }
            }
            gen.setResult(this, result);
        }
    }
}

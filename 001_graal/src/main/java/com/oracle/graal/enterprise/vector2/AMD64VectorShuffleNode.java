/*
 * AMD64 node for a single-input lane shuffle whose selector fits in one immediate byte per
 * instruction. At LIR generation it reads the scalar size of the input's platform kind and packs
 * the indices into 2-bit fields with selector. It then emits one ShuffleWordOp, or two for eight
 * 2-byte lanes. Canonicalization always leaves the node unchanged.
 */
package com.oracle.graal.enterprise.vector2;

import jdk.vm.ci.amd64.AMD64Kind;
import jdk.vm.ci.meta.AllocatableValue;

import org.graalvm.compiler.asm.amd64.AMD64Assembler.VexRMIOp;
import org.graalvm.compiler.asm.amd64.AVXKind;
import org.graalvm.compiler.asm.amd64.AVXKind.AVXSize;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.lir.Variable;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorShuffle.ShuffleWordOp;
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
 * Rearranges the lanes of one vector by an immediate selector that repeats the pattern of the
 * first sub-lane in every sub-lane: VPSHUFD for 4-byte lanes, VPERMQ for 8-byte lanes (VPSHUFD on
 * lane pairs in an XMM register), VPSHUFLW and VPSHUFHW for 2-byte lanes. The AMD64 lowering creates
 * it only for selectors of that form; an index of -1 leaves its lane undefined.
 */
@NodeInfo(cycles = NodeCycles.CYCLES_1, size = NodeSize.SIZE_1)
public final class AMD64VectorShuffleNode extends UnaryNode implements LIRLowerable {
    public static final NodeClass<AMD64VectorShuffleNode> TYPE = NodeClass.create(AMD64VectorShuffleNode.class);

    /**
     * One source lane per result lane, as given by the lowering; selector treats entries past the
     * end like -1.
     */
    protected final int[] indices;

    public AMD64VectorShuffleNode(Stamp stamp, ValueNode value, int[] indices) {
        super(TYPE, stamp, value);
        this.indices = indices;
    }

    @Override
    public Node canonical(CanonicalizerTool tool, ValueNode forValue) {
        return this;
    }

    /**
     * The four 2-bit fields of an immediate selector for the lanes from {@code first} on, counted
     * from {@code base}. An undefined or missing lane keeps its own position. For example, indices
     * {1, 0, 3, 2} give 0b10_11_00_01.
     */
    static int selector(int[] sel, int first, int base) {
        int imm = 0;
        // An immediate holds only four 2-bit fields, so only lanes first to first + 3 are read,
        // and a position past the array's end counts as undefined.
        for (int i = 0; i < 4; i++) {
            int index = first + i < sel.length ? sel[first + i] : -1;
            // Subtracting base maps the upper words 4-7 onto fields 0-3 for VPSHUFHW, and & 3
            // keeps each field in two bits. In the example, lane 0 reads 1 and gives 01 at bits
            // 0-1, and lane 2 reads 3 and gives 11 at bits 4-5.
            imm |= ((index < 0 ? i : index - base) & 3) << (2 * i);
        }
        return imm;
    }

    @Override
    public void generate(NodeLIRBuilderTool gen) {
        LIRGeneratorTool tool = gen.getLIRGeneratorTool();
        AllocatableValue input = tool.asAllocatable(gen.operand(getValue()));
        AMD64Kind kind = (AMD64Kind) input.getPlatformKind();
        Variable result = tool.newVariable(tool.getLIRKind(stamp(NodeView.DEFAULT)));
        switch (kind.getScalar().getSizeInBytes()) {
            case 2:
                // Words 0-3 are shuffled by VPSHUFLW, words 4-7 by VPSHUFHW.
                if (indices.length > 4) {
                    // VPSHUFLW leaves words 4-7 as they are and VPSHUFHW leaves words 0-3, so
                    // chaining them through this temporary applies both halves into result.
                    Variable low = tool.newVariable(input.getValueKind());
                    tool.append(new ShuffleWordOp(VexRMIOp.VPSHUFLW, low, input, selector(indices, 0, 0)));
                    tool.append(new ShuffleWordOp(VexRMIOp.VPSHUFHW, result, low, selector(indices, 4, 4)));
                } else {
                    // With at most four indices only the low words are rearranged; the rest pass
                    // through unchanged.
                    tool.append(new ShuffleWordOp(VexRMIOp.VPSHUFLW, result, input, selector(indices, 0, 0)));
                }
                break;
            case 4:
                tool.append(new ShuffleWordOp(VexRMIOp.VPSHUFD, result, input, selector(indices, 0, 0)));
                break;
            case 8:
                if (AVXKind.getRegisterSize(kind) == AVXSize.XMM) {
                    // VPERMQ has no XMM form: lane i is the pair of dwords 2i and 2i + 1.
                    int[] dwords = new int[4];
                    for (int i = 0; i < 4; i++) {
                        // Result qword i / 2 takes source qword indices[i / 2], or stays in place
                        // when undefined, and its two dwords follow it. For indices {1, 0} the
                        // dwords are {2, 3, 0, 1}.
                        int lane = i / 2 < indices.length && indices[i / 2] >= 0 ? indices[i / 2] : i / 2;
                        dwords[i] = 2 * lane + i % 2;
                    }
                    tool.append(new ShuffleWordOp(VexRMIOp.VPSHUFD, result, input, selector(dwords, 0, 0)));
                } else {
                    // In a YMM register VPERMQ moves each of the four qwords by its own 2-bit
                    // field.
                    tool.append(new ShuffleWordOp(VexRMIOp.VPERMQ, result, input, selector(indices, 0, 0)));
                }
                break;
            default:
                // One-byte lanes have no immediate form here, so the lowering must not create this
                // node for them.
                throw GraalError.shouldNotReachHere("no immediate shuffle of " + kind);
        }
        gen.setResult(this, result);
    }
}

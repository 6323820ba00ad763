/*
 * Lowers a shuffle of a single vector into an AArch64 TBL table lookup. create takes the source
 * value and lane indices from a ShuffleNode and obtains an element byte size from the cost model,
 * based on the first lane's stamp. generate expands each lane index into elementSize consecutive
 * byte indices, emits them as a constant byte vector, and appends TBL with the source vector and
 * that index vector. fold always returns the node unchanged, so no compile-time permutation is
 * performed.
 */
package com.oracle.graal.enterprise.aarch64;

import com.oracle.graal.enterprise.vectorcore.VectorCostModel;
import com.oracle.graal.enterprise.vectorplugins.ShuffleNode;
import com.oracle.graal.enterprise.vectorplugins.VectorConstant;
import com.oracle.graal.enterprise.vectorplugins.VectorStamp;

import jdk.vm.ci.aarch64.AArch64Kind;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.Value;
import jdk.vm.ci.meta.ValueKind;

import org.graalvm.compiler.asm.aarch64.ASIMDKind;
import org.graalvm.compiler.core.common.LIRKind;
import org.graalvm.compiler.core.common.NumUtil;
import org.graalvm.compiler.core.common.type.AbstractObjectStamp;
import org.graalvm.compiler.core.common.type.PrimitiveStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.lir.Variable;
import org.graalvm.compiler.lir.aarch64.AArch64PermuteOp;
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

@NodeInfo(cycles = NodeCycles.CYCLES_2, size = NodeSize.SIZE_2)
public class VectorPermuteNode extends UnaryNode implements LIRLowerable {
    public static final NodeClass<VectorPermuteNode> TYPE = NodeClass.create(VectorPermuteNode.class);

    /** Element indices that are used to build the shuffle. */
    protected int[] indices;

    /** The size of one vector element in bytes. */
    private final int elementSize;

    protected VectorPermuteNode(Stamp stamp, ValueNode value, int[] indices, int elementSize) {
        super(TYPE, stamp, value);
        this.elementSize = elementSize;
        this.indices = indices;
    }

    /**
     * The stamp argument becomes the result stamp, while the element size is derived from lane 0
     * of the source's vector stamp; the value returned by getElementSize is stored as elementSize.
     */
    public static VectorPermuteNode create(VectorCostModel costModel, Stamp stamp, ShuffleNode shuffle) {
        assert stamp instanceof VectorStamp;
        ValueNode v = shuffle.getValue();
        int[] indices = shuffle.getIndices();
        Stamp elementStamp = ((VectorStamp) v.stamp(NodeView.DEFAULT)).getElementStamp(0);
        assert elementStamp instanceof PrimitiveStamp || elementStamp instanceof AbstractObjectStamp : "Unsupported element stamp " + elementStamp;
        int preferredVectorWidth = costModel.getElementSize(elementStamp);
        return new VectorPermuteNode(stamp, v, indices, preferredVectorWidth);
    }

    /**
     * Returns the node itself in every case, so canonicalization never rewrites a permute.
     */
    public Node fold(CanonicalizerTool tool, ValueNode forValue) {
        return this;
    }

    /** Builds the byte-wise lookup table for the TBL instruction. */
    private VectorConstant indexTable() {
        // Each lane index contributes elementSize bytes, giving a table of lanes times elementSize
        // bytes.
        byte[] tbl = new byte[indices.length * elementSize];
        int cnt = 0;
        for (int index : indices) {
            for (int i = 0; i < elementSize; i++) {
                // With elementSize 4 and indices {2, 0}, the table becomes 8, 9, 10, 11, 0, 1, 2,
                // 3.
                int selEle = index * elementSize + i;
                // Every byte index must address a byte of one 16-byte register.
                assert selEle >= 0 && selEle < 16;
                tbl[cnt++] = NumUtil.safeToByte(selEle);
            }
        }
        // The bytes are wrapped as JavaConstant values because VectorConstant is built from
        // Constant elements.
        Constant[] constants = new Constant[tbl.length];
        for (int i = 0; i < tbl.length; i++) {
            constants[i] = JavaConstant.forByte(tbl[i]);
        }
        return new VectorConstant(constants);
    }

    @Override
    public void generate(NodeLIRBuilderTool gen) {
        LIRGeneratorTool tool = gen.getLIRGeneratorTool();
        Value value = gen.operand(this.value);
        VectorConstant indexTable = indexTable();

        // The index vector's kind is a byte vector whose length equals the table length, for
        // example eight bytes in the example above.
        AArch64Kind idxKind = ASIMDKind.getASIMDKind(AArch64Kind.BYTE, indexTable.getLength());
        Value indexSrc = tool.emitConstant(LIRKind.value(idxKind), indexTable);
        // The result kind comes from this node's own stamp rather than from the source operand.
        Variable result = tool.newVariable((ValueKind<?>) tool.getLIRKind(stamp(NodeView.DEFAULT)));
        // TBL picks bytes of the source according to the index vector, and both operands are first
        // turned into allocatable values.
        tool.append(new AArch64PermuteOp.ASIMDBinaryOp(AArch64PermuteOp.TBL, result, tool.asAllocatable(value), tool.asAllocatable(indexSrc)));
        gen.setResult(this, result);
    }

    @Override
    public Node canonical(CanonicalizerTool tool, ValueNode forValue) {
        return fold(tool, forValue);
    }

}

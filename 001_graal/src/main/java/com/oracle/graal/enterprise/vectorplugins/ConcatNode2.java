/*
 * Builds a binary graph node that joins two vector values into one wider vector, with its stamp
 * taken from VectorStamp.concat of the two input stamps both when built and when stamps are
 * refolded. Canonicalization leaves the node as it is. At LIR generation it emits a concat
 * instruction of the combined kind from the two input operands.
 */
package com.oracle.graal.enterprise.vectorplugins;

import com.oracle.graal.enterprise.vectorlir.ArithmeticLIRTool;
import com.oracle.graal.enterprise.vectorlir.ArithmeticLowerable;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.lir.gen.LIRGeneratorTool;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.BinaryNode;
import org.graalvm.compiler.nodes.spi.CanonicalizerTool;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

@NodeInfo(cycles = NodeCycles.CYCLES_1, size = NodeSize.SIZE_1)
public class ConcatNode2 extends BinaryNode implements ArithmeticLowerable {

    public static final NodeClass<ConcatNode2> TYPE = NodeClass.create(ConcatNode2.class);

    public ConcatNode2(ValueNode x, ValueNode y) {
        super(TYPE, VectorStamp.concat(x.stamp(NodeView.DEFAULT), y.stamp(NodeView.DEFAULT)), x, y);
    }

    @Override
    public Node canonical(CanonicalizerTool tool, ValueNode forX, ValueNode forY) {
        return simplify(tool, forX, forY);
    }

    /**
     * Always returns the node itself, so a concat is never folded or replaced here; IntrinsicNode
     * instead looks through it when slicing.
     */
    public Node simplify(CanonicalizerTool tool, ValueNode forX, ValueNode forY) {
        return this;
    }

    @Override
    public void emitArithmetic(NodeLIRBuilderTool gen, ArithmeticLIRTool lirTool) {
        LIRGeneratorTool generator = gen.getLIRGeneratorTool();
        Stamp xStamp = x.stamp(NodeView.DEFAULT);
        Stamp yStamp = y.stamp(NodeView.DEFAULT);
        // The stamp check runs only with Java assertions enabled; otherwise the stamps go straight
        // into VectorStamp.concat.
        assert (xStamp instanceof VectorStamp) && (yStamp instanceof VectorStamp) : "Unsupported stamps found for SIMD Concat";
        gen.setResult(this, lirTool.emitConcat(generator.getLIRKind(VectorStamp.concat(xStamp, yStamp)), gen.operand(getX()), gen.operand(getY())) );
    }

    @Override
    public Stamp foldStamp(Stamp xStamp, Stamp yStamp) {
        return VectorStamp.concat(xStamp, yStamp);
    }
}

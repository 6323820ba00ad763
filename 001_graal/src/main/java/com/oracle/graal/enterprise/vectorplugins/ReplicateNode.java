/*
 * Turns a value into a vector node whose stamp repeats the input stamp for a fixed lane count, and
 * that stamp is recomputed from the input whenever stamps are re-inferred. Canonicalization leaves
 * the node unchanged. LIR generation passes the input operand to emitScalarToVector with the LIR
 * kind of the node's vector stamp.
 */
package com.oracle.graal.enterprise.vectorplugins;

import com.oracle.graal.enterprise.vectorlir.ArithmeticLIRTool;
import com.oracle.graal.enterprise.vectorlir.ArithmeticLowerable;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.UnaryNode;
import org.graalvm.compiler.nodes.spi.CanonicalizerTool;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

/**
 * Unary vector node whose stamp repeats the input stamp in every lane. The lane count is
 * kept so inferStamp can rebuild that stamp.
 */
@NodeInfo(cycles = NodeCycles.CYCLES_UNKNOWN, size = NodeSize.SIZE_UNKNOWN)
public class ReplicateNode extends UnaryNode implements ArithmeticLowerable {

    public static final NodeClass<ReplicateNode> TYPE = NodeClass.create(ReplicateNode.class);
    private final int lanes;

    public ReplicateNode(ValueNode value, int lanes) {
        super(TYPE, VectorStamp.create(value.stamp(NodeView.DEFAULT), lanes), value);
        this.lanes = lanes;
    }

    @Override
    public Node canonical(CanonicalizerTool tool, ValueNode forValue) {
        return simplify(tool, forValue);
    }

    /**
     * Always returns the node itself, so even a constant input is not folded here.
     */
    public Node simplify(CanonicalizerTool tool, ValueNode value) {
        return this;
    }

    @Override
    public boolean inferStamp() {
        return updateStamp(VectorStamp.create(getValue().stamp(NodeView.DEFAULT), this.lanes));
    }

    @Override
    public void emitArithmetic(NodeLIRBuilderTool gen, ArithmeticLIRTool lirTool) {
        // The target kind comes from this node's stamp, so the lane count fixed at construction
        // decides the width of the vector.
        gen.setResult(this, lirTool.emitScalarToVector(gen.getLIRGeneratorTool().getLIRKind(stamp(NodeView.DEFAULT)), gen.operand(getValue())));
    }
}

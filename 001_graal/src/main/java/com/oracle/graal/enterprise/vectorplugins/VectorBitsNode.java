/*
 * A unary node with a long stamp over a byte-vector input. It never canonicalizes and emits
 * through the arithmetic LIR tool's move-mask operation; toBitMask is the node intrinsic that
 * creates it from a ByteVector call.
 */
package com.oracle.graal.enterprise.vectorplugins;

import com.oracle.graal.enterprise.vectorlir.ArithmeticLIRTool;
import com.oracle.graal.enterprise.vectorlir.ArithmeticLowerable;
import com.oracle.graal.vector.nodes.type.Vector;

import jdk.vm.ci.meta.JavaKind;

import org.graalvm.compiler.core.common.type.StampFactory;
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
 * Collects the top bit of each byte of a vector into a long, the byte at the lowest address giving
 * bit 0.
 */
@NodeInfo(cycles = NodeCycles.CYCLES_2, size = NodeSize.SIZE_1)
public final class VectorBitsNode extends UnaryNode implements ArithmeticLowerable {
    public static final NodeClass<VectorBitsNode> TYPE = NodeClass.create(VectorBitsNode.class);

    public VectorBitsNode(ValueNode value) {
        // Example: for a 16-byte vector whose bytes 0 and 3 are negative, bits 0 and 3 are set
        // among bits 0 to 15.
        super(TYPE, StampFactory.forKind(JavaKind.Long), value);
    }

    @Override
    public Node canonical(CanonicalizerTool tool, ValueNode forValue) {
        return this;
    }

    @Override
    public void emitArithmetic(NodeLIRBuilderTool gen, ArithmeticLIRTool lirTool) {
        // The LIR kind comes from this node's long stamp and the operand from the input vector;
        // the instruction used is up to emitMoveMask.
        gen.setResult(this, lirTool.emitMoveMask(gen.getLIRGeneratorTool().getLIRKind(stamp(NodeView.DEFAULT)), gen.operand(getValue())));
    }

    @Node.NodeIntrinsic
    public static native long toBitMask(Vector.ByteVector value);
}

/*
 * Fills every lane of a vector with one input value, using a stamp built from the input stamp and
 * lane count that is rebuilt from the input on stamp inference. Canonicalization folds a constant
 * input whose value is a SerializableConstant into a broadcast vector constant. Any other input is
 * kept and emitted as a broadcast instruction. tryBroadcast is the graph-building entry: it
 * narrows the value to the requested kind and pushes the broadcast node as an object value.
 */
package com.oracle.graal.enterprise.vectorplugins;

import com.oracle.graal.enterprise.vectorlir.ArithmeticLIRTool;
import com.oracle.graal.enterprise.vectorlir.ArithmeticLowerable;
import com.oracle.graal.vector.nodes.type.Vector;

import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.SerializableConstant;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.NarrowNode;
import org.graalvm.compiler.nodes.calc.UnaryNode;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import org.graalvm.compiler.nodes.spi.CanonicalizerTool;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

@NodeInfo(cycles = NodeCycles.CYCLES_UNKNOWN, size = NodeSize.SIZE_UNKNOWN)
@Node.NodeIntrinsicFactory
public final class VectorBroadcastNode extends UnaryNode implements ArithmeticLowerable {

    public static final NodeClass<VectorBroadcastNode> TYPE = NodeClass.create(VectorBroadcastNode.class);

    protected final int lanes;

    public VectorBroadcastNode(ValueNode value, int lanes) {
        this(value, lanes, VectorStamp.create(value.stamp(NodeView.DEFAULT), lanes));
    }

    /**
     * Takes the caller's stamp as is, without checking it against lanes; the next inferStamp
     * rebuilds it from the input and lanes.
     */
    public VectorBroadcastNode(ValueNode value, int lanes, VectorStamp stamp) {
        super(TYPE, stamp, value);
        this.lanes = lanes;
    }

    @Override
    public boolean inferStamp() {
        return updateStamp(VectorStamp.create(getValue().stamp(NodeView.DEFAULT), this.lanes));
    }

    @Override
    public Node canonical(CanonicalizerTool tool, ValueNode forValue) {
        return simplify(tool, forValue);
    }

    public Node simplify(CanonicalizerTool tool, ValueNode forValue) {
        if ((forValue instanceof ConstantNode) && (forValue.asConstant() instanceof SerializableConstant)) {
            // The folded constant reuses this node's current stamp, so it keeps the lane count and
            // element stamps.
            return ConstantNode.forConstant(stamp, VectorConstant.broadcast((Constant) forValue.asConstant(), this.lanes), tool.getMetaAccess());
        }
        return this;
    }

    @Override
    public void emitArithmetic(NodeLIRBuilderTool gen, ArithmeticLIRTool lirTool) {
        gen.setResult(this, lirTool.emitBroadcast(gen.getLIRGeneratorTool().getLIRKind(stamp(NodeView.DEFAULT)), gen.operand(getValue())));
    }

    @Node.NodeIntrinsic
    public static native Vector.ByteVector broadcast(@Node.ConstantNodeParameter JavaKind kind, int value, @Node.ConstantNodeParameter int lanes);

    public static boolean tryBroadcast(GraphBuilderContext b, JavaKind kind, ValueNode value, int lanes) {
        // The value is narrowed to the kind's bit count first, so a Byte kind narrows it to 8 bits
        // per lane. Returning true reports that the call was handled.
        b.addPush(JavaKind.Object, new VectorBroadcastNode(new NarrowNode(value, kind.getBitCount()), lanes));
        return true;
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.calc;

import org.graalvm.compiler.core.common.type.ArithmeticOpTable;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.UnaryOp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.ArithmeticOperation;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.spi.ArithmeticLIRLowerable;
import org.graalvm.compiler.nodes.spi.CanonicalizerTool;

/** A unary operation of the input's arithmetic op table. */
@NodeInfo(cycles = NodeCycles.CYCLES_1, size = NodeSize.SIZE_1)
public abstract class UnaryArithmeticNode<OP> extends UnaryNode implements ArithmeticOperation, ArithmeticLIRLowerable {
    protected UnaryArithmeticNode(NodeClass<? extends UnaryArithmeticNode<OP>> c, UnaryOp<OP> opForStampComputation, ValueNode value) {
        super(c, opForStampComputation.foldStamp(value.stamp(NodeView.DEFAULT)), value);
    }

    protected static ArithmeticOpTable getArithmeticOpTable(ValueNode forValue) {
        return ArithmeticOpTable.forStamp(forValue.stamp(NodeView.DEFAULT));
    }

    protected abstract UnaryOp<OP> getOp(ArithmeticOpTable table);

    @Override
    public final UnaryOp<OP> getArithmeticOp() {
        return getOp(getArithmeticOpTable(getValue()));
    }

    @Override
    public Stamp foldStamp(Stamp newStamp) {
        return getOp(ArithmeticOpTable.forStamp(newStamp)).foldStamp(newStamp);
    }

    @Override
    public ValueNode canonical(CanonicalizerTool tool, ValueNode forValue) {
        ValueNode folded = tryConstantFold(getOp(getArithmeticOpTable(forValue)), forValue, stamp(NodeView.DEFAULT));
        return folded != null ? folded : this;
    }

    static <OP> ConstantNode tryConstantFold(UnaryOp<OP> op, ValueNode forValue, Stamp stamp) {
        if (op != null && forValue.isConstant()) {
            return ConstantNode.forConstant(stamp, op.foldConstant(forValue.asConstant()), null);
        }
        return null;
    }
}

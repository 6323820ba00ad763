/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.calc;

import org.graalvm.compiler.core.common.type.ArithmeticOpTable;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.ShiftOp;
import org.graalvm.compiler.core.common.type.IntegerStamp;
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

/** A shift of x by the amount y, masked to the width of x. */
@NodeInfo(cycles = NodeCycles.CYCLES_1, size = NodeSize.SIZE_1)
public abstract class ShiftNode<OP> extends BinaryNode implements ArithmeticOperation, ArithmeticLIRLowerable, NarrowableArithmeticNode {
    protected ShiftNode(NodeClass<? extends ShiftNode<OP>> c, ShiftOp<OP> opForStampComputation, ValueNode x, ValueNode s) {
        super(c, opForStampComputation.foldStamp(x.stamp(NodeView.DEFAULT), (IntegerStamp) s.stamp(NodeView.DEFAULT)), x, s);
    }

    protected abstract ShiftOp<OP> getOp(ArithmeticOpTable table);

    @Override
    public final ShiftOp<OP> getArithmeticOp() {
        return getOp(ArithmeticOpTable.forStamp(getX().stamp(NodeView.DEFAULT)));
    }

    @Override
    public Stamp foldStamp(Stamp stampX, Stamp stampY) {
        return getOp(ArithmeticOpTable.forStamp(stampX)).foldStamp(stampX, (IntegerStamp) stampY);
    }

    /**
     * Every shift answers true to isNarrowable in this stub, through the NarrowableArithmeticNode
     * default; the compiler's ShiftNode says yes only if the amount stays below the narrower width
     * or both widths mask alike.
     */
    public int getShiftAmountMask() {
        return getArithmeticOp().getShiftAmountMask(stamp(NodeView.DEFAULT));
    }

    @Override
    public ValueNode canonical(CanonicalizerTool tool, ValueNode forX, ValueNode forY) {
        ValueNode folded = canonical(getOp(ArithmeticOpTable.forStamp(forX.stamp(NodeView.DEFAULT))), stamp(NodeView.DEFAULT), forX, forY);
        return folded != null ? folded : this;
    }

    static <OP> ValueNode canonical(ShiftOp<OP> op, Stamp stamp, ValueNode forX, ValueNode forY) {
        if (forX.isConstant() && forY.isConstant()) {
            return ConstantNode.forConstant(stamp, op.foldConstant(forX.asConstant(), forY.asJavaConstant().asInt()), null);
        }
        return null;
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.loop;

import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.ValuePhiNode;
import org.graalvm.compiler.nodes.calc.BinaryArithmeticNode;
import org.graalvm.compiler.nodes.calc.NegateNode;
import org.graalvm.compiler.nodes.calc.SubNode;

/** A loop phi whose backedge value is the phi plus or minus a loop-invariant stride. */
public class BasicInductionVariable extends InductionVariable {
    private final ValuePhiNode phi;
    private final ValueNode init;
    private final ValueNode rawStride;
    private final BinaryArithmeticNode<?> op;

    public BasicInductionVariable(LoopEx loop, ValuePhiNode phi, ValueNode init, ValueNode rawStride, BinaryArithmeticNode<?> op) {
        super(loop);
        this.phi = phi;
        this.init = init;
        this.rawStride = rawStride;
        this.op = op;
    }

    public BinaryArithmeticNode<?> getOp() {
        return op;
    }

    /** The stride as written in the op, before a subtraction turns it around. */
    public ValueNode rawStride() {
        return rawStride;
    }

    @Override
    public Direction direction() {
        // Only a constant stride gives a direction in this stub; Graal reads the sign from the
        // stride's integer stamp, so a non-constant stride known to be positive or negative also
        // gets one.
        if (!rawStride.isJavaConstant()) {
            return null;
        }
        long stride = rawStride.asJavaConstant().asLong();
        if (op instanceof SubNode) {
            stride = -stride;
        }
        return stride > 0 ? Direction.Up : stride < 0 ? Direction.Down : null;
    }

    @Override
    public ValuePhiNode valueNode() {
        return phi;
    }

    @Override
    public ValueNode initNode() {
        return init;
    }

    @Override
    public ValueNode strideNode() {
        if (op instanceof SubNode) {
            return NegateNode.create(rawStride, org.graalvm.compiler.nodes.NodeView.DEFAULT);
        }
        return rawStride;
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.loop;

import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.nodes.calc.NegateNode;
import org.graalvm.compiler.nodes.calc.SubNode;

/** An induction variable plus or minus a loop-invariant offset ({@code base + o}, {@code base - o} or {@code o - base}). */
public class DerivedOffsetInductionVariable extends DerivedInductionVariable {
    private final ValueNode offset;
    private final ValueNode value;
    private final boolean subtract;
    private final boolean baseSubtracted;

    /** {@code value} is the add or subtract node that applies the offset to the base. */
    public DerivedOffsetInductionVariable(LoopEx loop, InductionVariable base, ValueNode offset, ValueNode value) {
        this(loop, base, offset, value, value instanceof SubNode, value instanceof SubNode && ((SubNode) value).getY() != offset);
    }

    private DerivedOffsetInductionVariable(LoopEx loop, InductionVariable base, ValueNode offset, ValueNode value, boolean subtract, boolean baseSubtracted) {
        super(loop, base);
        this.offset = offset;
        this.value = value;
        this.subtract = subtract;
        this.baseSubtracted = baseSubtracted;
    }

    @Override
    public Direction direction() {
        Direction direction = base.direction();
        if (direction == null || !baseSubtracted) {
            return direction;
        }
        return direction == Direction.Up ? Direction.Down : Direction.Up;
    }

    @Override
    public ValueNode valueNode() {
        return value;
    }

    /** The offset applied to the base's initial value; not yet in the graph unless it folds to a node that is. */
    @Override
    public ValueNode initNode() {
        return op(base.initNode());
    }

    @Override
    public ValueNode strideNode() {
        return baseSubtracted ? NegateNode.create(base.strideNode(), NodeView.DEFAULT) : base.strideNode();
    }

    @Override
    public ValueNode copyValue(InductionVariable newBase) {
        return graph().addOrUniqueWithInputs(op(newBase.valueNode()));
    }

    @Override
    public InductionVariable copy(InductionVariable newBase, ValueNode newValue) {
        return new DerivedOffsetInductionVariable(loop, newBase, offset, newValue, subtract, baseSubtracted);
    }

    private ValueNode op(ValueNode baseValue) {
        if (!subtract) {
            return AddNode.create(baseValue, offset, NodeView.DEFAULT);
        }
        return baseSubtracted ? SubNode.create(offset, baseValue, NodeView.DEFAULT) : SubNode.create(baseValue, offset, NodeView.DEFAULT);
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.calc;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.LogicConstantNode;
import org.graalvm.compiler.nodes.LogicNegationNode;
import org.graalvm.compiler.nodes.LogicNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.spi.Canonicalizable;
import org.graalvm.compiler.nodes.spi.CanonicalizerTool;
import org.graalvm.compiler.nodes.spi.LIRLowerable;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

/** {@code condition ? trueValue : falseValue}, without a branch. */
@NodeInfo(cycles = NodeCycles.CYCLES_1, size = NodeSize.SIZE_2)
public final class ConditionalNode extends FloatingNode implements Canonicalizable, LIRLowerable {
    public static final NodeClass<ConditionalNode> TYPE = NodeClass.create(ConditionalNode.class);

    @Input(InputType.Condition) LogicNode condition;
    @Input ValueNode trueValue;
    @Input ValueNode falseValue;

    public ConditionalNode(LogicNode condition, ValueNode trueValue, ValueNode falseValue) {
        super(TYPE, trueValue.stamp(NodeView.DEFAULT).meet(falseValue.stamp(NodeView.DEFAULT)));
        this.condition = condition;
        this.trueValue = trueValue;
        this.falseValue = falseValue;
    }

    public static ValueNode create(LogicNode condition, ValueNode trueValue, ValueNode falseValue, NodeView view) {
        // Graal's ConditionalNode.create also swaps the values under a negated condition and tries
        // further canonicalizations; this stub's create folds only equal values and a constant
        // condition and ignores view, while the negation swap happens only in canonical.
        ValueNode folded = fold(condition, trueValue, falseValue);
        return folded != null ? folded : new ConditionalNode(condition, trueValue, falseValue);
    }

    private static ValueNode fold(LogicNode condition, ValueNode trueValue, ValueNode falseValue) {
        if (trueValue == falseValue) {
            return trueValue;
        }
        if (condition instanceof LogicConstantNode) {
            return ((LogicConstantNode) condition).getValue() ? trueValue : falseValue;
        }
        return null;
    }

    public LogicNode condition() {
        return condition;
    }

    public ValueNode trueValue() {
        return trueValue;
    }

    public ValueNode falseValue() {
        return falseValue;
    }

    @Override
    public boolean inferStamp() {
        return updateStamp(trueValue.stamp(NodeView.DEFAULT).meet(falseValue.stamp(NodeView.DEFAULT)));
    }

    @Override
    public Node canonical(CanonicalizerTool tool) {
        ValueNode folded = fold(condition, trueValue, falseValue);
        if (folded != null) {
            return folded;
        }
        if (condition instanceof LogicNegationNode) {
            return new ConditionalNode(((LogicNegationNode) condition).getValue(), falseValue, trueValue);
        }
        return this;
    }

    @Override
    public void generate(NodeLIRBuilderTool gen) {
        gen.emitConditional(this);
    }
}

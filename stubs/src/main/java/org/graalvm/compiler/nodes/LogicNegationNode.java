/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.spi.Canonicalizable;
import org.graalvm.compiler.nodes.spi.CanonicalizerTool;

/** The negation of a condition. */
@NodeInfo(cycles = NodeCycles.CYCLES_0, size = NodeSize.SIZE_0)
public final class LogicNegationNode extends LogicNode implements Canonicalizable.Unary<LogicNode> {
    public static final NodeClass<LogicNegationNode> TYPE = NodeClass.create(LogicNegationNode.class);

    @Input(InputType.Condition) LogicNode value;

    public LogicNegationNode(LogicNode value) {
        super(TYPE);
        this.value = value;
    }

    public static LogicNode create(LogicNode value) {
        LogicNode folded = fold(value);
        return folded != null ? folded : new LogicNegationNode(value);
    }

    private static LogicNode fold(LogicNode value) {
        if (value instanceof LogicNegationNode) {
            return ((LogicNegationNode) value).getValue();
        }
        if (value instanceof LogicConstantNode) {
            return LogicConstantNode.forBoolean(!((LogicConstantNode) value).getValue());
        }
        return null;
    }

    @Override
    public LogicNode getValue() {
        return value;
    }

    @Override
    public Node canonical(CanonicalizerTool tool, LogicNode forValue) {
        LogicNode folded = fold(forValue);
        return folded != null ? folded : this;
    }
}

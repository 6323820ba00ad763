/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;

/** A condition that always or never holds. */
@NodeInfo(nameTemplate = "{p#value}", cycles = NodeCycles.CYCLES_0, size = NodeSize.SIZE_0)
public final class LogicConstantNode extends LogicNode {
    public static final NodeClass<LogicConstantNode> TYPE = NodeClass.create(LogicConstantNode.class);

    protected final boolean value;

    public LogicConstantNode(boolean value) {
        super(TYPE);
        this.value = value;
    }

    public static LogicConstantNode forBoolean(boolean v, StructuredGraph graph) {
        return graph.unique(new LogicConstantNode(v));
    }

    public static LogicConstantNode forBoolean(boolean v) {
        return new LogicConstantNode(v);
    }

    public static LogicConstantNode contradiction(StructuredGraph graph) {
        return forBoolean(false, graph);
    }

    public boolean getValue() {
        return value;
    }
}

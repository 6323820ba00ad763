/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.IterableNodeType;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.spi.LIRLowerable;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

@NodeInfo(cycles = NodeCycles.CYCLES_2, size = NodeSize.SIZE_2)
public final class ReturnNode extends ControlSinkNode implements LIRLowerable, IterableNodeType {
    public static final NodeClass<ReturnNode> TYPE = NodeClass.create(ReturnNode.class);

    @OptionalInput ValueNode result;

    public ReturnNode(ValueNode result) {
        super(TYPE, StampFactory.forVoid());
        this.result = result;
    }

    public ValueNode result() {
        return result;
    }

    @Override
    public void generate(NodeLIRBuilderTool gen) {
        gen.visitReturn(this);
    }
}

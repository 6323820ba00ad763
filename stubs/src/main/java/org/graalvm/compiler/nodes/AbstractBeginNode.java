/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.IterableNodeType;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.iterators.NodeIterable;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.extended.AnchoringNode;
import org.graalvm.compiler.nodes.extended.GuardingNode;
import org.graalvm.compiler.nodes.spi.LIRLowerable;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

/** The start of a straight run of fixed nodes. */
@NodeInfo(allowedUsageTypes = {InputType.Guard, InputType.Anchor}, cycles = NodeCycles.CYCLES_0, size = NodeSize.SIZE_0)
public abstract class AbstractBeginNode extends FixedWithNextNode implements LIRLowerable, GuardingNode, AnchoringNode, IterableNodeType {
    protected AbstractBeginNode(NodeClass<? extends AbstractBeginNode> c) {
        super(c, StampFactory.forVoid());
    }

    /** The begin node of the fixed run that contains the given node. */
    public static AbstractBeginNode prevBegin(FixedNode from) {
        Node current = from;
        while (current != null) {
            if (current instanceof AbstractBeginNode) {
                return (AbstractBeginNode) current;
            }
            current = current.predecessor();
        }
        return null;
    }

    /** The given node if it is a begin, else a new begin placed before it. */
    public static AbstractBeginNode begin(FixedNode with) {
        if (with instanceof AbstractBeginNode) {
            return (AbstractBeginNode) with;
        }
        BeginNode begin = with.graph().add(new BeginNode());
        begin.setNext(with);
        return begin;
    }

    /** The nodes anchored to or guarded by this begin. */
    public NodeIterable<Node> anchored() {
        return usages().filter(n -> !(n instanceof FrameState));
    }

    @Override
    public void generate(NodeLIRBuilderTool gen) {
    }

    @Override
    public AbstractBeginNode asNode() {
        return this;
    }
}

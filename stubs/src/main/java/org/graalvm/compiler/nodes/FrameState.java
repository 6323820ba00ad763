/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.IterableNodeType;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;

/** The interpreter state at a bytecode index: the values of locals and stack. */
@NodeInfo(allowedUsageTypes = InputType.State, cycles = NodeCycles.CYCLES_0, size = NodeSize.SIZE_1)
public final class FrameState extends VirtualState implements IterableNodeType {
    public static final NodeClass<FrameState> TYPE = NodeClass.create(FrameState.class);

    public final int bci;
    @OptionalInput(InputType.State) FrameState outerFrameState;
    @OptionalInput NodeInputList<ValueNode> values;

    public FrameState(int bci) {
        super(TYPE, StampFactory.forVoid());
        this.bci = bci;
        this.values = new NodeInputList<>(this);
    }
}

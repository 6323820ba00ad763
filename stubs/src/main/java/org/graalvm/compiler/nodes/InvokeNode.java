/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.graph.IterableNodeType;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.java.MethodCallTargetNode;
import org.graalvm.compiler.nodes.memory.SingleMemoryKill;
import org.graalvm.word.LocationIdentity;

/** A call without an exception edge; its value is the returned value. It may change any memory. */
@NodeInfo(allowedUsageTypes = InputType.Memory, cycles = NodeCycles.CYCLES_UNKNOWN, size = NodeSize.SIZE_UNKNOWN)
public final class InvokeNode extends FixedWithNextNode implements Invoke, SingleMemoryKill, IterableNodeType {
    public static final NodeClass<InvokeNode> TYPE = NodeClass.create(InvokeNode.class);

    @Input(InputType.Extension) CallTargetNode callTarget;
    @OptionalInput(InputType.State) FrameState stateAfter;
    private final int bci;

    public InvokeNode(CallTargetNode callTarget, int bci) {
        super(TYPE, ((MethodCallTargetNode) callTarget).returnStamp().getTrustedStamp());
        this.callTarget = callTarget;
        this.bci = bci;
    }

    @Override
    public CallTargetNode callTarget() {
        return callTarget;
    }

    @Override
    public int bci() {
        return bci;
    }

    @Override
    public FrameState stateAfter() {
        return stateAfter;
    }

    @Override
    public void setStateAfter(FrameState x) {
        // The compiler's class asserts that a non-null state is already in a graph before taking
        // it; this stub takes any frame state.
        updateUsages(stateAfter, x);
        stateAfter = x;
    }

    @Override
    public boolean hasSideEffect() {
        return true;
    }

    @Override
    public LocationIdentity getKilledLocationIdentity() {
        return LocationIdentity.any();
    }

    @Override
    public InvokeNode asNode() {
        return this;
    }
}

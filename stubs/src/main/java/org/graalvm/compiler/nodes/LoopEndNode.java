/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeInfo;

/** The end of a loop's body, going back to its header. */
@NodeInfo
public final class LoopEndNode extends AbstractEndNode {
    public static final NodeClass<LoopEndNode> TYPE = NodeClass.create(LoopEndNode.class);

    @Input(InputType.Association) LoopBeginNode loopBegin;
    int endIndex;
    /**
     * Always true in this stub, since nothing here clears it; in the compiler a loop end's
     * safepoint can be disabled.
     */
    boolean canSafepoint = true;

    public LoopEndNode(LoopBeginNode begin) {
        super(TYPE);
        this.endIndex = begin.nextEndIndex();
        this.loopBegin = begin;
    }

    public LoopBeginNode loopBegin() {
        return loopBegin;
    }

    public void setLoopBegin(LoopBeginNode x) {
        updateUsages(loopBegin, x);
        loopBegin = x;
    }

    @Override
    public AbstractMergeNode merge() {
        return loopBegin;
    }

    public int endIndex() {
        return endIndex;
    }

    public boolean canSafepoint() {
        return canSafepoint;
    }
}

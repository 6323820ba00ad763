/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.java;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.FrameState;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.spi.VirtualizableAllocation;

/** The allocation of an array of the given length. */
@NodeInfo
public abstract class AbstractNewArrayNode extends FixedWithNextNode implements VirtualizableAllocation {
    @Input protected ValueNode length;
    @OptionalInput(InputType.State) protected FrameState stateBefore;
    private final boolean fillContents;

    protected AbstractNewArrayNode(NodeClass<? extends AbstractNewArrayNode> c, Stamp stamp, ValueNode length, boolean fillContents) {
        super(c, stamp);
        this.length = length;
        this.fillContents = fillContents;
    }

    public ValueNode length() {
        return length;
    }

    /** True if the new array's elements must be set to their default value. */
    public boolean fillContents() {
        return fillContents;
    }

    public FrameState stateBefore() {
        return stateBefore;
    }

    public void setStateBefore(FrameState x) {
        updateUsages(stateBefore, x);
        stateBefore = x;
    }
}

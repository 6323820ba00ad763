/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.memory;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.FrameState;
import org.graalvm.compiler.nodes.extended.GuardingNode;
import org.graalvm.compiler.nodes.memory.address.AddressNode;
import org.graalvm.word.LocationIdentity;

/** A fixed memory access: an address, the location it touches, an optional guard. */
@NodeInfo
public abstract class FixedAccessNode extends FixedWithNextNode implements AddressableMemoryAccess, GuardedMemoryAccess, OnHeapMemoryAccess {
    public static final NodeClass<FixedAccessNode> TYPE = NodeClass.create(FixedAccessNode.class);

    @OptionalInput(InputType.Guard) protected GuardingNode guard;
    @Input(InputType.Association) AddressNode address;
    @OptionalInput(InputType.State) FrameState stateBefore;
    protected final LocationIdentity location;
    protected boolean nullCheck;
    protected BarrierType barrierType;

    protected FixedAccessNode(NodeClass<? extends FixedAccessNode> c, AddressNode address, LocationIdentity location, Stamp stamp, GuardingNode guard, BarrierType barrierType) {
        super(c, stamp);
        this.address = address;
        this.location = location;
        this.guard = guard;
        this.barrierType = barrierType;
    }

    protected FixedAccessNode(NodeClass<? extends FixedAccessNode> c, AddressNode address, LocationIdentity location, Stamp stamp, BarrierType barrierType) {
        this(c, address, location, stamp, null, barrierType);
    }

    @Override
    public AddressNode getAddress() {
        return address;
    }

    @Override
    public LocationIdentity getLocationIdentity() {
        return location;
    }

    @Override
    public GuardingNode getGuard() {
        return guard;
    }

    public void setGuard(GuardingNode g) {
        updateUsagesInterface(guard, g);
        guard = g;
    }

    public boolean getNullCheck() {
        return nullCheck;
    }

    public void setNullCheck(boolean check) {
        this.nullCheck = check;
    }

    public boolean canNullCheck() {
        return true;
    }

    public FrameState stateBefore() {
        return stateBefore;
    }

    public void setStateBefore(FrameState state) {
        updateUsages(stateBefore, state);
        stateBefore = state;
    }

    @Override
    public BarrierType getBarrierType() {
        return barrierType;
    }
}

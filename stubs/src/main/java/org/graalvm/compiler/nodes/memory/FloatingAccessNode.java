/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.memory;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.calc.FloatingNode;
import org.graalvm.compiler.nodes.extended.GuardingNode;
import org.graalvm.compiler.nodes.memory.address.AddressNode;
import org.graalvm.word.LocationIdentity;

/** A memory access that floats; its memory input orders it after the last kill of its location. */
@NodeInfo
public abstract class FloatingAccessNode extends FloatingNode implements AddressableMemoryAccess, GuardedMemoryAccess, OnHeapMemoryAccess {
    @Input(InputType.Association) AddressNode address;
    @OptionalInput(InputType.Guard) GuardingNode guard;
    protected final LocationIdentity location;
    protected final BarrierType barrierType;

    protected FloatingAccessNode(NodeClass<? extends FloatingAccessNode> c, AddressNode address, LocationIdentity location, Stamp stamp, GuardingNode guard, BarrierType barrierType) {
        super(c, stamp);
        this.address = address;
        this.location = location;
        this.guard = guard;
        this.barrierType = barrierType;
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

    @Override
    public BarrierType getBarrierType() {
        return barrierType;
    }
}

/*
 * A fixed memory access that writes a list of values at offsets from one base address in a single
 * node. It kills its own location, so memory ordering treats it as a write there. It carries an
 * optional frame state after it and an optional previous memory kill. Replacing either one goes
 * through the update helpers, so that usage edges stay correct.
 */
package com.oracle.graal.enterprise.memory;

import java.util.List;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.FrameState;
import org.graalvm.compiler.nodes.StateSplit;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.extended.GuardingNode;
import org.graalvm.compiler.nodes.memory.FixedAccessNode;
import org.graalvm.compiler.nodes.memory.MemoryKill;
import org.graalvm.compiler.nodes.memory.SingleMemoryKill;
import org.graalvm.compiler.nodes.memory.address.AddressNode;

import org.graalvm.word.LocationIdentity;

/**
 * Writes several values at once: value i goes to the address plus {@code offsets[i]}.
 */
@NodeInfo(allowedUsageTypes = {InputType.Memory, InputType.Guard}, cycles = NodeCycles.CYCLES_2, size = NodeSize.SIZE_2)
public final class ExtraInputsNode extends FixedAccessNode implements StateSplit, SingleMemoryKill {
    // The node class that the graph uses to find this node's inputs and successors.
    public static final NodeClass<ExtraInputsNode> TYPE = NodeClass.create(ExtraInputsNode.class);

    // Declared as an input list, so the graph tracks these values as usages of this node; the list
    // is kept parallel to offsets.
    @Input NodeInputList<ValueNode> extraInputs;
    @OptionalInput(InputType.State) FrameState stateAfter;
    @OptionalInput(InputType.Memory) MemoryKill lastLocationAccess;
    // Stored as given, not copied, so the caller must not change the array afterwards.
    protected final long[] offsets;
    // Whether the values initialize a newly allocated object, as returned by isInitialization.
    protected final boolean initialization;

    public ExtraInputsNode(AddressNode address, LocationIdentity location, ValueNode[] values, long[] offsets, GuardingNode guard, BarrierType barrierType, boolean nullCheck,
                    boolean initialization, FrameState stateAfter) {
        super(TYPE, address, location, StampFactory.forVoid(), guard, barrierType);
        // Checked only when assertions are enabled; a length mismatch would pair values with the
        // wrong offsets.
        assert values.length == offsets.length : "one offset per value";
        this.extraInputs = new NodeInputList<>(this, values);
        this.offsets = offsets;
        // nullCheck is an inherited field, so it can only be set after the super call.
        this.nullCheck = nullCheck;
        this.initialization = initialization;
        this.stateAfter = stateAfter;
    }

    /**
     * The written values, in the order of {@link #getOffsets()}.
     */
    public List<ValueNode> getExtraInputs() {
        return extraInputs;
    }

    public long[] getOffsets() {
        return offsets;
    }

    /**
     * True when the values initialize a newly allocated object.
     */
    public boolean isInitialization() {
        return initialization;
    }

    @Override
    public FrameState stateAfter() {
        return stateAfter;
    }

    @Override
    public void setStateAfter(FrameState x) {
        // The old state loses this usage and the new one gains it before the field changes, which
        // keeps the usage lists consistent.
        updateUsages(stateAfter, x);
        stateAfter = x;
    }

    @Override
    public boolean hasSideEffect() {
        // Always true: the node writes memory even when nothing uses it.
        return true;
    }

    @Override
    public MemoryKill getLastLocationAccess() {
        return lastLocationAccess;
    }

    @Override
    public void setLastLocationAccess(MemoryKill lla) {
        // MemoryKill is an interface, so the interface form of the usage update is needed.
        updateUsagesInterface(lastLocationAccess, lla);
        lastLocationAccess = lla;
    }

    @Override
    public LocationIdentity getKilledLocationIdentity() {
        // The killed location is the one the node accesses, so later reads of that location are
        // ordered after this write.
        return getLocationIdentity();
    }
}

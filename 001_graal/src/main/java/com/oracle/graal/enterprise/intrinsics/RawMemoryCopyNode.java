/*
 * Models a memory copy whose source and destination are each an object base plus an offset, as a
 * memory checkpoint that kills one location identity. Canonicalization deletes the node when the
 * size is a constant zero and splices its memory predecessor into its users. Once frame states sit
 * at deoptimization points, lowering replaces the node in place with a foreign call.
 * RawMemoryCopyDescriptors picks that call from the overlap flag and the killed location, and the
 * call receives raw addresses computed from each base and offset.
 */
package com.oracle.graal.enterprise.intrinsics;

import java.util.Arrays;

import org.graalvm.compiler.core.common.spi.ForeignCallDescriptor;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.GetObjectAddressNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.extended.ForeignCallNode;
import org.graalvm.compiler.nodes.memory.AbstractMemoryCheckpoint;
import org.graalvm.compiler.nodes.memory.MemoryAccess;
import org.graalvm.compiler.nodes.memory.MemoryKill;
import org.graalvm.compiler.nodes.memory.SingleMemoryKill;
import org.graalvm.compiler.nodes.memory.address.OffsetAddressNode;
import org.graalvm.compiler.nodes.spi.Canonicalizable;
import org.graalvm.compiler.nodes.spi.CanonicalizerTool;
import org.graalvm.compiler.nodes.spi.Lowerable;
import org.graalvm.compiler.nodes.spi.LoweringTool;
import org.graalvm.word.LocationIdentity;

/**
 * The {@code RawMemoryCopyNode} represents a raw memory copy of a given size.
 * The source and destination are specified as a base pointer object and an offset.
 */
@NodeInfo(allowedUsageTypes = InputType.Memory, cycles = NodeCycles.CYCLES_UNKNOWN, size = NodeSize.SIZE_UNKNOWN)
public final class RawMemoryCopyNode extends AbstractMemoryCheckpoint implements MemoryAccess, SingleMemoryKill, Canonicalizable, Lowerable {
    public static final NodeClass<RawMemoryCopyNode> TYPE = NodeClass.create(RawMemoryCopyNode.class);

    @Input protected ValueNode srcBase;
    @Input protected ValueNode srcOffset;
    @Input protected ValueNode dstBase;
    @Input protected ValueNode dstOffset;
    @Input protected ValueNode size;

    @OptionalInput(InputType.Memory) MemoryKill lastAccess;

    /**
     * Maps the disjoint flag and the killed location to the stub that is called at lowering time.
     */
    private final RawMemoryCopyDescriptors descriptors;
    /**
     * The identity the copy reads can differ from the one it kills; only the killed one, together
     * with disjoint, selects the stub and decides hasSideEffect.
     */
    private final LocationIdentity locationIdentity;
    private final LocationIdentity killedLocation;

    private boolean disjoint;

    public RawMemoryCopyNode(RawMemoryCopyDescriptors descriptors, ValueNode srcBase, ValueNode srcOffset, ValueNode dstBase, ValueNode dstOffset, ValueNode size, LocationIdentity locationIdentity, LocationIdentity killedLocation, boolean disjoint) {
        super(TYPE, StampFactory.forVoid());

        this.srcBase = srcBase;
        this.srcOffset = srcOffset;
        this.dstBase = dstBase;
        this.dstOffset = dstOffset;

        this.size = size;
        this.locationIdentity = locationIdentity;
        this.killedLocation = killedLocation;
        this.disjoint = disjoint;
        this.descriptors = descriptors;
    }

    public ValueNode getSrcBase() {
        return srcBase;
    }

    public ValueNode getSrcOffset() {
        return srcOffset;
    }

    public ValueNode getDstBase() {
        return dstBase;
    }

    public ValueNode getDstOffset() {
        return dstOffset;
    }

    public ValueNode getSize() {
        return size;
    }

    public boolean isDisjoint() {
        return disjoint;
    }

    @Override
    public MemoryKill getLastLocationAccess() {
        return lastAccess;
    }

    @Override
    public void setLastLocationAccess(MemoryKill c) {
        updateUsagesInterface(lastAccess, c);
        lastAccess = c;
    }

    @Override
    public LocationIdentity getLocationIdentity() {
        return locationIdentity;
    }

    @Override
    public LocationIdentity getKilledLocationIdentity() {
        return killedLocation;
    }

    @Override
    public boolean hasSideEffect() {
        // A copy that only kills the initialization location is not reported as a side effect.
        return !killedLocation.isInit();
    }

    @Override
    public Node canonical(CanonicalizerTool tool) {
        // A constant size of 0 is the default value of its kind and takes this path; a constant 8
        // or any non-constant size keeps the node.
        if (getSize().isConstant() && getSize().asConstant().isDefaultForKind()) {
            // Copying zero elements is a nop, so return the memory state.
            if (lastAccess != null) {
                replaceAtUsages(lastAccess.asNode(), InputType.Memory);
            }
            // Returning null removes the node; when lastAccess is null, its memory users are not
            // redirected first.
            return null;
        }
        return this;
    }

    @Override
    public void lower(LoweringTool tool) {
        // Before this guards stage the method returns without changes and the node stays in the
        // graph.
        if (graph().getGuardsStage().areFrameStatesAtDeopts()) {
            ForeignCallDescriptor rmcDescriptor = descriptors.getDescriptor(isDisjoint(), getKilledLocationIdentity());
            assert rmcDescriptor != null : "no descriptor for rawmemcopy, disjoint " + isDisjoint();

            StructuredGraph graph = graph();

            // Both address computations are inserted before this node, so they come before the
            // call that takes its place.
            ValueNode src = toAddress(getSrcBase(), getSrcOffset());
            ValueNode dst = toAddress(getDstBase(), getDstOffset());

            ForeignCallNode call = graph.add(new ForeignCallNode(rmcDescriptor, src, dst, getSize()));

            // The call must kill exactly this node's single location, or the memory ordering built
            // around the node would not match the call.
            LocationIdentity[] killedLocationIdentities = call.getKilledLocationIdentities();
            assert killedLocationIdentities.length == 1 && killedLocationIdentities[0].equals(getKilledLocationIdentity()) :
                    String.format("%s: should kill %s, unexpected kills: %s", call, getKilledLocationIdentity(), Arrays.toString(killedLocationIdentities));


            // The call takes this node's position in the control flow and inherits its usages.
            graph.replaceFixedWithFixed(this, call);
        }
    }

    /**
     * The fixed GetObjectAddressNode must be anchored in control flow before this node, while the
     * floating offset address is deduplicated through unique.
     */
    private ValueNode toAddress(ValueNode base, ValueNode offset) {
        FixedWithNextNode addressNode = graph().add(new GetObjectAddressNode(base));
        graph().addBeforeFixed(this, addressNode);
        return graph().unique(new OffsetAddressNode(addressNode, offset));
    }
}

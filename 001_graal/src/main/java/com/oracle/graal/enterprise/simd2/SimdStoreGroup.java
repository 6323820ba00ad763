/*
 * Lowers a group of memory writes into one combined write of the source group's lowered value,
 * inserted before the last member. The first component picks the address and barrier, while all
 * members together decide volatility, location and guard. Memory dependencies of accesses between
 * the first and last member are redirected off the group. firstIndex and lastIndex must be set
 * before lower runs.
 */
package com.oracle.graal.enterprise.simd2;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import com.oracle.graal.enterprise.memory.ExtraInputsNode;
import com.oracle.graal.enterprise.cse.BlockAnalysis;

import org.graalvm.collections.EconomicSet;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.extended.GuardingNode;
import org.graalvm.compiler.nodes.extended.MultiGuardNode;
import org.graalvm.compiler.nodes.memory.AddressableMemoryAccess;
import org.graalvm.compiler.nodes.memory.FixedAccessNode;
import org.graalvm.compiler.nodes.memory.MemoryKill;
import org.graalvm.compiler.nodes.memory.OnHeapMemoryAccess;
import org.graalvm.compiler.nodes.memory.VolatileWriteNode;
import org.graalvm.compiler.nodes.memory.WriteNode;
import org.graalvm.compiler.nodes.memory.address.AddressNode;
import org.graalvm.compiler.nodes.memory.address.OffsetAddressNode;
import org.graalvm.word.LocationIdentity;

@NodeInfo
public final class SimdStoreGroup extends SimdGroup<ComponentNode> implements SimdGroupOwner {
    public static final NodeClass<SimdStoreGroup> TYPE = NodeClass.create(SimdStoreGroup.class);
    /**
     * Group whose lowered value is stored; lower fetches it first through nodeCache.
     */
    @Input SimdGroup<?> source;
    /**
     * Constant added to the base address when the first member is an ExtraInputsNode; plain writes
     * ignore it.
     */
    long offset;
    /**
     * Index in components of the member where the dependency walk starts and whose prior memory
     * state the new write inherits.
     */
    int firstIndex;
    /**
     * Index in components of the member before which the new write is inserted and at which the
     * walk stops.
     */
    int lastIndex;
    /**
     * Called with this group once per lower, after guards are merged and before the combined write
     * is created.
     */
    protected final Consumer<SimdStoreGroup> callback;

    public SimdStoreGroup(SimdGroup<?> source, long offset, Consumer<SimdStoreGroup> callback) {
        super(TYPE);
        this.source = source;
        this.offset = offset;
        this.callback = callback;
    }

    public SimdGroup<?> getSource() {
        return source;
    }

    public long getOffset() {
        return offset;
    }

    public void setFirstIndex(int firstIndex) {
        this.firstIndex = firstIndex;
    }

    public void setLastIndex(int lastIndex) {
        this.lastIndex = lastIndex;
    }

    @Override
    public SimdGroup<ComponentNode> getGroup() {
        return this;
    }

    @Override
    public ValueNode lower(BlockAnalysis ba, StructuredGraph g, Function<SimdGroup<?>, ValueNode> nodeCache, BiConsumer<SimdGroup<?>, ValueNode> nodeSetter) {
        ValueNode incoming = nodeCache.apply(source);
        ComponentNode component = getComponents().get(0);
        AddressNode address;
        if (component.getValue() instanceof AddressableMemoryAccess) {
            AddressableMemoryAccess storeInput = (AddressableMemoryAccess) component.getValue();
            if (storeInput instanceof WriteNode) {
                address = storeInput.getAddress();
            } else if (storeInput instanceof ExtraInputsNode) {
                // The address becomes base plus the constant offset; for example, offset 16 gives
                // base+16. unique reuses equal constants and address nodes.
                ConstantNode stride = g.unique(ConstantNode.forLong(offset));
                address = (AddressNode) g.unique(new OffsetAddressNode(storeInput.getAddress(), stride));
            } else {
                throw GraalError.shouldNotReachHere("expected write, got " + storeInput);
            }
            // Starts from the first member's location, and the loop clears it on any mismatch, so
            // members writing two different locations produce an ANY_LOCATION write.
            LocationIdentity location = storeInput.getLocationIdentity();

            boolean needsVolatile = false;
            EconomicSet<GuardingNode> guards = EconomicSet.create();
            EconomicSet<FixedAccessNode> groupMembers = EconomicSet.create();
            for (ComponentNode n : getComponents()) {
                FixedAccessNode m = (FixedAccessNode) n.getValue();
                groupMembers.add(m);
                if (m.getGuard() != null) {
                    guards.add(m.getGuard());
                }
                needsVolatile |= (m instanceof VolatileWriteNode);
                if (location != null && !location.equals(m.getLocationIdentity())) {
                    location = null;
                }
            }
            /*
             * If there are multiple guards then construct a single guard for them.
             */
            GuardingNode guard = null;
            // The set already merges members that share one guard. With no guards the loop below
            // does nothing and the write keeps a null guard.
            if (guards.size() > 1) {
                guard = (GuardingNode) g.addWithoutUnique(new MultiGuardNode());
            }
            for (GuardingNode found : guards) {
                guard = MultiGuardNode.addGuard(guard, found);
            }
            callback.accept(this);
            // The barrier type comes from the first member alone, so that member must be an
            // on-heap access. Any volatile member makes the combined write volatile.
            Node access = g.add(needsVolatile ? new VolatileWriteNode(address, location != null ? location : LocationIdentity.ANY_LOCATION, incoming, ((OnHeapMemoryAccess) storeInput).getBarrierType())
                            : new WriteNode(address, location != null ? location : LocationIdentity.ANY_LOCATION, incoming, ((OnHeapMemoryAccess) storeInput).getBarrierType()));
            WriteNode writeNode = (WriteNode) access;

            // The first member's prior memory state is copied only when it lies outside the group,
            // so the new write never depends on a store it combines.
            MemoryKill lastAccessLocation = ((FixedAccessNode) components.get(firstIndex).getValue()).getLastLocationAccess();
            if (lastAccessLocation != null && !groupMembers.contains(lastAccessLocation.asNode())) {
                writeNode.setLastLocationAccess(lastAccessLocation);
            }
            ((FixedAccessNode) writeNode).setGuard(guard);
            // The new write is recorded in the same block as the first member.
            ba.recordBlock(writeNode, ba.blockOf((Node) storeInput));
            g.addBeforeFixed((FixedAccessNode) getComponents().get(lastIndex).getValue(), (FixedWithNextNode) writeNode);

            // accesses between the first and last member that depended on a member now depend on
            // the memory state before the group
            FixedWithNextNode cursor = (FixedWithNextNode) components.get(firstIndex).getValue();
            // The walk follows next() from the first member and ends at the last member, or
            // earlier when a successor is not a FixedWithNextNode.
            while (cursor != null && cursor != components.get(lastIndex).getValue()) {
                if (!groupMembers.contains(cursor) && cursor instanceof FixedAccessNode) {
                    if (!groupMembers.contains(cursor)) {
                        FixedAccessNode fixedAccessNode = (FixedAccessNode) cursor;
                        // A non-member access that depended on a member is pointed at
                        // lastAccessLocation instead, which may be null.
                        if (fixedAccessNode.getLastLocationAccess() != null && fixedAccessNode.getLastLocationAccess().asNode() != null && groupMembers.contains(
                                        fixedAccessNode.getLastLocationAccess().asNode())) {
                            fixedAccessNode.setLastLocationAccess(lastAccessLocation);
                        }
                    }
                }
                cursor = (FixedWithNextNode) (cursor.next() instanceof FixedWithNextNode ? cursor.next() : null);
            }
            return writeNode;
        } else {
            throw GraalError.shouldNotReachHere("Unsupported matchedRoot processing MatchedSimdComponent " + component);
        }
    }

    @Override
    public Node asNode() {
        return getGroup();
    }

}

/*
 * Static checks shared by the read-proxy code. They test whether a write matches a cached store's
 * barrier and value stamp, and whether a constant offset on a typed base names a field of the
 * written kind. They also build the key for a write from its address and location.
 */
package com.oracle.graal.enterprise.readproxy;

import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.ControlSinkNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.extended.GuardedNode;
import org.graalvm.compiler.nodes.extended.GuardingNode;
import org.graalvm.compiler.nodes.memory.WriteNode;
import org.graalvm.compiler.nodes.memory.address.AddressNode;
import org.graalvm.compiler.nodes.spi.NodeWithState;
import org.graalvm.compiler.nodes.util.GraphUtil;

import com.oracle.graal.enterprise.merge.StoreCache.CachedStore;
import com.oracle.graal.enterprise.merge.StoreCache.StoreKey;

public final class ReadProxyUtil {
    private ReadProxyUtil() {
    }
    
    public static boolean isSameBarrier(WriteNode write, CachedStore cachedStore) {
        // Guards are not compared here because strict is false; only the barrier types and the
        // value stamps must agree.
        return cachedStore.barrier == write.getBarrierType() && isCompatibleGuarded(write.value(), cachedStore.value, false);
    }
    
    public static boolean isTypeCompatible(ValueNode base, ValueNode offset, WriteNode write, MetaAccessProvider meta) {
        ResolvedJavaType baseType = getJavaType(base, meta);
        if (baseType == null || !offset.isConstant()) {
            return false;
        }
        long longOffset = offset.asJavaConstant().asLong();
        if (baseType.isArray()) {
            // array element accesses are not handled
            return false;
        }
        // The field is looked up with the write value's stack kind, and its own kind is widened
        // the same way before comparing. For example, a byte or char field matches a write whose
        // value has stack kind int.
        ResolvedJavaField field = baseType.findInstanceFieldWithOffset(longOffset, write.value().getStackKind());
        return field != null && field.getJavaKind().getStackKind() == write.value().getStackKind();
    }
    
    public static boolean isControlOrState(Node node) {
        // && binds tighter than ||, so any control sink qualifies, and other nodes qualify only if
        // they carry at least one frame state.
        return node instanceof ControlSinkNode || node instanceof NodeWithState && ((NodeWithState) node).states().isNotEmpty();
    }

    public static StoreKey accessOf(WriteNode write) {
        // Proxies are stripped from the address so an access seen through a proxy gets the same
        // key as the direct one; the cast requires the unproxified node to be an AddressNode.
        return new StoreKey((AddressNode) GraphUtil.unproxify(write.getAddress()), write.getLocationIdentity());
    }
    
    public static boolean isStampCompatible(ValueNode value, ValueNode other) {
        return value.stamp(NodeView.DEFAULT).isCompatible(other.stamp(NodeView.DEFAULT));
    }
    
    public static boolean isAfterFloatingReads(StructuredGraph graph) {
        return graph.isAfterStage(StructuredGraph.StageFlag.FLOATING_READS);
    }

    private static boolean isCompatibleGuarded(ValueNode value, ValueNode other, boolean strict) {
        final boolean isCompatible = isStampCompatible(value, other);
        if (!isCompatible) {
            return false;
        }
        if (strict) {
            // In strict mode, a guarded value must share its guard with the other value; an
            // unguarded value passes.
            if (getGuard(value) != null && getGuard(value) != getGuard(other)) {
                return false;
            }
        }
        return true;
    }

    private static GuardingNode getGuard(ValueNode node) {
        if (node instanceof GuardedNode) {
            GuardedNode guarded = (GuardedNode) node;
            return guarded.getGuard();
        }
        return null;
    }

    private static ResolvedJavaType getJavaType(ValueNode node, MetaAccessProvider metaAccess) {
        try {
            return node.stamp(NodeView.DEFAULT).javaType(metaAccess);
        } catch (GraalError e) {
            // Only an error whose message mentions "no Java type" becomes null; any other
            // GraalError is rethrown.
            if (e.getMessage().contains("no Java type")) {
                return null;
            } else {
                throw e;
            }
        }
    }
    
}

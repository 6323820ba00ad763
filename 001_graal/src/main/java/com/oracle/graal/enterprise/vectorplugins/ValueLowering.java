package com.oracle.graal.enterprise.vectorplugins;

import org.graalvm.collections.EconomicMap;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.phases.tiers.LowTierContext;

/**
 * The low-tier lowering of vector slices that the target lowerings share.
 */
public final class ValueLowering {
    private ValueLowering() {
    }

    /**
     * Lowers a slice through {@link IntrinsicNode#lower}, with one map of rewritten vector phis for
     * the whole slice. Returns the replacement, or the node itself when nothing was lowered.
     */
    public static ValueNode lower(IntrinsicNode node, LowTierContext context) {
        return node.lower(EconomicMap.create(), context.getMetaAccess());
    }
}

/*
 * Static helpers called from target lowerings. One hands a slice node to its own lower method with
 * a fresh phi map and the context's meta access; the other rewrites uniform vector constants into
 * a broadcast node.
 */
package com.oracle.graal.enterprise.vectorplugins;

import jdk.vm.ci.meta.Constant;

import org.graalvm.collections.EconomicMap;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.phases.tiers.LowTierContext;

/**
 * The low-tier lowering of vector slices and vector constants that the target lowerings share.
 */
public final class ValueLowering {
    private ValueLowering() {
    }

    /**
     * Lowers a slice through {@link IntrinsicNode#lower}, with one map of rewritten vector phis for
     * the whole slice. Returns the replacement, or the node itself when nothing was lowered.
     */
    public static ValueNode lower(IntrinsicNode node, LowTierContext context) {
        // A new map is made per call, so rewritten phis are never shared between separate
        // lowerings.
        return node.lower(EconomicMap.create(), context.getMetaAccess());
    }

    /**
     * Replaces a vector constant whose lanes all hold one value by a broadcast of that value, which
     * the targets emit as a fill of the register from a scalar. Zero and all-ones vectors, which the
     * targets set up without data, and vectors of differing lanes stay constants. Returns the node
     * that now stands for the constant.
     */
    public static ValueNode lower(ConstantNode node, VectorStamp stamp, LowTierContext context) {
        VectorConstant vector = (VectorConstant) node.asConstant();
        // A constant with no usages is also left alone, since there is nothing to redirect.
        // Example: four lanes of int 7 get rewritten, while four zeros or four -1 stay constants.
        if (!vector.isUniform() || vector.isDefaultForKind() || VectorConstant.isAllOnes(vector) || node.hasNoUsages()) {
            return node;
        }
        StructuredGraph graph = node.graph();
        Constant element = vector.getElement(0);
        // The scalar takes lane 0's stamp, which holds for every lane because isUniform passed.
        ConstantNode scalar = ConstantNode.forConstant(stamp.getElementStamp(0), element, context.getMetaAccess(), graph);
        ValueNode broadcast = graph.addOrUnique(new VectorBroadcastNode(scalar, stamp.getLength()));
        node.replaceAtUsagesAndDelete(broadcast);
        return broadcast;
    }
}

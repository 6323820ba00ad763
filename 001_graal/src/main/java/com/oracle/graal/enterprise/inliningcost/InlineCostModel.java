package com.oracle.graal.enterprise.inliningcost;

import com.oracle.graal.enterprise.inlining.InlineCallSite;
import com.oracle.graal.enterprise.inlining.InliningTreeNode;

/**
 * Supplies weights and cost factors for inlining decisions.
 */
public abstract class InlineCostModel {

    /**
     * The weight of a call site.
     */
    public abstract double getCallSiteWeight(InlineCallSite inlineCallSite);

    /**
     * The weight of an {@link InliningTreeNode}.
     */
    public abstract double getInvocationWeight(InliningTreeNode inliningTreeNode);

    /**
     * Returns whether the given node must not be inlined.
     */
    public abstract boolean forbidsInlining(InliningTreeNode inliningTreeNode);

    /**
     * Factor for the preparation cost of a call site.
     */
    public double getPreparationCost(InlineCallSite inlineCallSite) {
        // The default factors are 1, the neutral value for the products CompositeCostModel forms.
        // Subclasses override only the factors they change.
        return 1;
    }

    /**
     * Factor for the startup cost of a call site.
     */
    public double getStartupCost(InlineCallSite inlineCallSite) {
        return 1;
    }

    /**
     * Factor for the frame cost of a call site.
     */
    public double getFrameCost(InlineCallSite inlineCallSite) {
        return 1;
    }

    /**
     * Factor for the allocation cost of a call site.
     */
    public double getAllocationCost(InlineCallSite inlineCallSite) {
        return 1;
    }

    /**
     * Factor for the dispatch cost of a call site.
     */
    public double getDispatchCost(InlineCallSite inlineCallSite) {
        return 1;
    }
}

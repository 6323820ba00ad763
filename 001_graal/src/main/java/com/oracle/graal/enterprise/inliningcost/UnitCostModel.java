package com.oracle.graal.enterprise.inliningcost;

import com.oracle.graal.enterprise.inlining.InlineCallSite;
import com.oracle.graal.enterprise.inlining.InliningTreeNode;

/**
 * Cost model that gives every call site and invocation the weight 1 and forbids nothing.
 */
public class UnitCostModel extends InlineCostModel {

    public UnitCostModel() {
    }

    /**
     * All weights and inherited cost factors are 1, so this model leaves every product in a
     * CompositeCostModel unchanged.
     */
    @Override
    public double getCallSiteWeight(InlineCallSite inlineCallSite) {
        return 1.0;
    }

    @Override
    public double getInvocationWeight(InliningTreeNode inliningTreeNode) {
        return 1.0;
    }

    @Override
    public boolean forbidsInlining(InliningTreeNode inliningTreeNode) {
        return false;
    }
}

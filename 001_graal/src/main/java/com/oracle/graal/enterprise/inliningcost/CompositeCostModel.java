/*
 * Combines several cost models into one by consulting each member in list order. Every weight and
 * cost factor is the product of the members' values, starting from 1.0. Inlining is forbidden as
 * soon as any member forbids it. With an empty list, every value is 1.0 and nothing is forbidden.
 */
package com.oracle.graal.enterprise.inliningcost;

import com.oracle.graal.enterprise.inlining.InlineCallSite;
import com.oracle.graal.enterprise.inlining.InliningTreeNode;

import java.util.List;

public class CompositeCostModel extends InlineCostModel {

    /**
     * Holds the passed list itself rather than a copy, so later changes to that list change the
     * results.
     */
    private final List<InlineCostModel> costModels;

    public CompositeCostModel(List<InlineCostModel> perfectDefaultCostModel) {
        this.costModels = perfectDefaultCostModel;
    }

    @Override
    public double getCallSiteWeight(InlineCallSite inlineCallSite) {
        double result = 1.0;
        for (InlineCostModel costModel : costModels) {
            // For example, weights 120 and 1 from two members combine to 120, while a member
            // returning 0.5 would halve it.
            result *= costModel.getCallSiteWeight(inlineCallSite);
        }
        return result;
    }

    @Override
    public double getInvocationWeight(InliningTreeNode inliningTreeNode) {
        double result = 1.0;
        for (InlineCostModel costModel : costModels) {
            result *= costModel.getInvocationWeight(inliningTreeNode);
        }
        return result;
    }

    @Override
    public boolean forbidsInlining(InliningTreeNode inliningTreeNode) {
        for (InlineCostModel costModel : costModels) {
            // Stops at the first member that forbids, so later members are not consulted.
            if (costModel.forbidsInlining(inliningTreeNode)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public double getPreparationCost(InlineCallSite inlineCallSite) {
        double result = 1.0;
        for (InlineCostModel costModel : costModels) {
            // Preparation factors multiply too: 0.0002 from one member and 1 from the rest give
            // 0.0002.
            result *= costModel.getPreparationCost(inlineCallSite);
        }
        return result;
    }

    @Override
    public double getStartupCost(InlineCallSite inlineCallSite) {
        double result = 1.0;
        for (InlineCostModel costModel : costModels) {
            // One zero factor from any member makes the combined startup cost zero for finite
            // factors; the frame, allocation and dispatch products below behave the same way.
            result *= costModel.getStartupCost(inlineCallSite);
        }
        return result;
    }

    @Override
    public double getFrameCost(InlineCallSite inlineCallSite) {
        double result = 1.0;
        for (InlineCostModel costModel : costModels) {
            result *= costModel.getFrameCost(inlineCallSite);
        }
        return result;
    }

    @Override
    public double getAllocationCost(InlineCallSite inlineCallSite) {
        double result = 1.0;
        for (InlineCostModel costModel : costModels) {
            result *= costModel.getAllocationCost(inlineCallSite);
        }
        return result;
    }

    @Override
    public double getDispatchCost(InlineCallSite inlineCallSite) {
        double result = 1.0;
        for (InlineCostModel costModel : costModels) {
            result *= costModel.getDispatchCost(inlineCallSite);
        }
        return result;
    }
}

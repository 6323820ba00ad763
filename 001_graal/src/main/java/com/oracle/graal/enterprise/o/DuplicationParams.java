/*
 * Holds the fixed cost figures and switches computed for one simulation point and turns them into
 * costs that depend on where the simulation stands. The accounting methods ask the
 * DuplicationContext whether it is in a loop and which cost kinds it accounts for, and the two
 * account methods also add their result to DuplicationCounters on the graph's DebugContext. The
 * create methods build pull estimates from the context's merge and predecessor end unless the
 * matching switch is off.
 */
package com.oracle.graal.enterprise.o;

import org.graalvm.compiler.nodes.FixedNode;

import com.oracle.graal.enterprise.p.FloatingPullEstimate;
import com.oracle.graal.enterprise.p.PhiPullEstimate;
import com.oracle.graal.enterprise.q.CostUtil;

/**
 * Buffer for all estimations computed during the simulation. The effects of the estimation are
 * applied to metrics.
 */
class DuplicationParams {
    private final int nodeBenefit;

    private final int nodeCost;

    private final int duplicationCost;
    private final int loopCost;

    private final boolean phiPullEnabled;
    private final boolean floatingPullEnabled;
    private final int pullCost;

    private final boolean enabled;

    DuplicationParams(
            boolean enabled,
            int nodeCost,
            int nodeBenefit,
            int duplicationCost,
            int loopCost,
            boolean phiPullEnabled,
            boolean floatingPullEnabled,
            int pullCost) {
        this.enabled = enabled;
        this.nodeCost = nodeCost;
        this.nodeBenefit = nodeBenefit;
        this.duplicationCost = duplicationCost;
        this.loopCost = loopCost;
        this.phiPullEnabled = phiPullEnabled;
        this.floatingPullEnabled = floatingPullEnabled;
        this.pullCost = pullCost;
    }

    int getNodeBenefit() {
        return nodeBenefit;
    }

    int getNodeCost() {
        return nodeCost;
    }

    int getPullCost() {
        return pullCost;
    }

    /**
     * Account the loop cost effect in the simulation metrics.
     *
     * @param context current simulation context.
     * @return the accounted loop cost.
     */
    int accountCost(DuplicationContext context) {
        // A zero loop cost returns early, so nothing is added to the loop cost counter.
        if (loopCost == 0) {
            return 0;
        }
        // The transformed cost is charged only when the context accounts loop cost and is inside a
        // loop; otherwise the result is 0 and no counter is touched.
        if (context.accountsLoopCost() && context.isInLoop()) {
            int transformedLoopCost = CostUtil.loopCost(loopCost);
            DuplicationCounters.loopCostCounter.add(context.graph.getDebug(),
                    transformedLoopCost);
            return transformedLoopCost;
        } else {
            return 0;
        }
    }

    /**
     * With duplicationCost 5 and loopCost 8, a context that accounts duplication cost gets 8
     * inside a loop and 5 outside; if duplicationCost is 0 the result is 0 even though loopCost is
     * 8. The loop value is returned raw, not through CostUtil.loopCost.
     */
    int computeLoopCost(DuplicationContext context) {
        if (duplicationCost == 0) {
            return 0;
        }
        if (context.accountsDuplicationCost()) {
            if (context.isInLoop()) {
                return loopCost;
            } else {
                return duplicationCost;
            }
        } else {
            return 0;
        }
    }

    FloatingPullEstimate createTarget(DuplicationContext context, FixedNode node) {
        if (!floatingPullEnabled) {
            return FloatingPullEstimate.NONE;
        }
        return FloatingPullEstimate.create(context.getPredecessorEnd(),
                context.getMerge(),
                node);
    }

    PhiPullEstimate createPhiResult(DuplicationContext context) {
        if (!phiPullEnabled) {
            return PhiPullEstimate.NONE;
        }
        return PhiPullEstimate.create(context.getMerge(),
                context.getPredecessorEnd());
    }

    int accountPull(DuplicationContext context, FixedNode node) {
        // A zero pull cost skips both the existence check and the counter.
        if (pullCost == 0) {
            return 0;
        }
        // pullCost is passed to CostUtil.loopCost only when CostUtil.exists holds for the node,
        // predecessor end and merge, and 0 is passed otherwise; the counter records the
        // transformed value either way.
        int transformedPullCost = CostUtil.loopCost(
                CostUtil.exists(node,
                        context.getPredecessorEnd(),
                        context.getMerge()) ? pullCost : 0);
        DuplicationCounters.pullCostCounter.add(context.graph.getDebug(),
                transformedPullCost);
        return transformedPullCost;
    }

    int getDuplicationCost() {
        return duplicationCost;
    }

    int getLoopCost() {
        return loopCost;
    }

    boolean isPhiPullEnabled() {
        return phiPullEnabled;
    }

    boolean isFloatingPullEnabled() {
        return floatingPullEnabled;
    }

    boolean isEnabled() {
        return enabled;
    }
}

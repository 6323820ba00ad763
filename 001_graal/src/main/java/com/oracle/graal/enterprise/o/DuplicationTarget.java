package com.oracle.graal.enterprise.o;

import org.graalvm.compiler.nodes.FixedNode;

/**
 * A duplication target heuristic that can be evaluated by a {@link DuplicationStrategy}.
 *
 */
public class DuplicationTarget {

    /**
     * Validity is passed in, not derived from cost or benefit, so a target may be invalid whatever
     * its numbers are.
     */
    public DuplicationTarget(FixedNode node, int cost, double benefit, boolean valid) {
        this.node = node;
        this.cost = cost;
        this.benefit = benefit;
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }

    public FixedNode getNode() {
        return node;
    }

    public int getCost() {
        return cost;
    }

    public double getBenefit() {
        return benefit;
    }

    /** Optimization target location. */
    private final FixedNode node;

    /** Optimization size cost. */
    private final int cost;

    /** Optimization benefit (relative to other optimizations). */
    private final double benefit;

    private final boolean valid;

    @Override
    public String toString() {
        // The valid flag is left out of this text, so valid and invalid targets with equal values
        // print the same.
        return "Target:" + node + " cost:" + cost + " benefit:" + benefit;
    }
}

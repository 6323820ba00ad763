package com.oracle.graal.enterprise.m;

/**
 * Cost model used in the simulation-based decisions. Tracks the accumulated size and weight of
 * committed optimizations and relates them to a graph size budget.
 */
public class CostModel {

    /**
     * The budget may be zero. normalize() then returns values unscaled instead of dividing by
     * zero.
     */
    public CostModel(double graphSize) {
        this.graphSize = graphSize;
    }

    /** Increase the graph size budget for the simulation. */
    public void increaseGraphSize(double increase) {
        graphSize += increase;
    }

    /**
     * Overwrites the accumulated size directly. A pending evaluation is left alone, so a later
     * commit() still replaces this value.
     */
    public void setSize(double newSize) {
        size = newSize;
    }

    /** Accumulated size (estimated benefits) of the committed optimizations. */
    protected double size = 0;
    /** Graph size budget used to normalize the size. */
    protected double graphSize;
    /** Accumulated cost of the committed optimizations. */
    protected double weight = 0;
    /**
     * Double.MIN_VALUE is the marker for "nothing evaluated yet". While maxCost or maxBenefit
     * holds it, evaluate() reports a relative value of 1.0 instead of dividing.
     */
    private double maxCost = Double.MIN_VALUE;
    private double maxBenefit = Double.MIN_VALUE;

    // values applied by commit()
    private double pendingSize = Double.MIN_VALUE;
    private double pendingWeight = Double.MIN_VALUE;

    public static final double DEFAULT_FACTOR = 0.5;

    /**
     * Evaluate an optimization with the given cost and estimated benefit against the current state.
     * Within the size budget the resulting values are recorded and applied on {@link #commit()}.
     */
    public CostEstimate evaluate(
            double cost,
            long estimatedBenefit
            ) {
        // This is taken from the committed size, before this candidate's benefit is added. The
        // budget counts as exhausted once size reaches graphSize. For example, size 100 with
        // graphSize 100 is exhausted.
        boolean sizeDecision = size >= graphSize;
        // A zero-cost candidate returns early. It records no pending values and leaves the maxima
        // unchanged, so a following commit() applies whatever an earlier evaluate() left pending.
        if (isZero(cost)) {
            return CostEstimate.ZERO;
        }
        assert isNonNegativeFinite(estimatedBenefit);
        // Example: size 40, benefit 10 and graphSize 100 give sizeContrib 50 and sizeRatio 0.5.
        double sizeContrib = size + estimatedBenefit;
        assert isNonNegativeFinite(sizeContrib);
        double contrib = weight + cost;
        double sizeRatio = normalize(sizeContrib);
        assert isNonNegativeFinite(sizeRatio);

        if (sizeDecision) {
            // The size budget is exhausted: only optimizations without benefit are evaluated.
            if (estimatedBenefit > 0) {
                return CostEstimate.INVALID;
            } else {
                // Nothing is recorded for commit() on this path, and the maxima stay as they were.
                return new CostEstimate(
                        maxCost == Double.MIN_VALUE ? 1.0 : cost / maxCost,
                        0,
                        sizeRatio
                );
            }
        } else {
            double relCost;
            if (maxCost == Double.MIN_VALUE) {
                relCost = 1.0;
            } else {
                relCost = cost / maxCost;
            }
            double relBenefit;
            if (maxBenefit == Double.MIN_VALUE) {
                relBenefit = 1.0;
            } else {
                relBenefit = estimatedBenefit / maxBenefit;
            }
            CostEstimate costEstimate = new CostEstimate(
                    relCost,
                    relBenefit,
                    sizeRatio
            );
            // The candidate's values are only staged here. They take effect only if commit() is
            // called before the next evaluate() overwrites them.
            pendingWeight = contrib;
            pendingSize = sizeContrib;
            // The maxima are updated after the ratios are computed, so each candidate is measured
            // against earlier candidates only. Example: the first cost of 2 gives 1.0. A later
            // cost of 4 gives 4 / 2 = 2.0, and the maximum becomes 4.
            maxCost = Math.max(maxCost, cost);
            maxBenefit = Math.max(maxBenefit, estimatedBenefit);
            return costEstimate;
        }
    }

    /**
     * The size relative to the graph size budget.
     */
    public double getRelativeSize() {
        return normalize(size);
    }

    public double getGraphSize() {
        return graphSize;
    }

    /** Commit an applied optimization to the cost model. */
    public void commit() {
        // Without a staged evaluation this is a no-op. Calling it twice applies the staged values
        // once.
        if (pendingWeight != Double.MIN_VALUE || pendingSize != Double.MIN_VALUE) {
            size = pendingSize;
            weight = pendingWeight;
            assert isFinite(size);
            assert isFinite(weight);
            pendingSize = Double.MIN_VALUE;
            pendingWeight = Double.MIN_VALUE;
        }
    }

    public double getSize() {
        return size;
    }

    public double getWeight() {
        return weight;
    }

    /** Normalize a value to the graph size budget. */
    private double normalize(double value) {
        assert isFinite(value);
        return (graphSize == 0) ? value : value / graphSize;
    }

    private static boolean isZero(double x) {
        return x == 0.0;
    }


    /** Return true if {@code x} is finite. */
    private static boolean isFinite(double x) {
        return Double.isFinite(x);
    }

    /** Return true if {@code x} is non-negative and finite. */
    private static boolean isNonNegativeFinite(double x) {
        return Double.isFinite(x) && x >= 0;
    }
}

package com.oracle.graal.enterprise.m;

/**
 * Heuristic/estimated cost of an optimization.
 */
public final class CostEstimate {
    /** Estimated cost factor of the optimization (normalized to the maximum estimated cost). */
    private final double costRatio;

    /** Estimated benefit factor of the optimization (normalized to the maximum estimated benefit). */
    private final double benefitRatio;

    /** Estimated resulting graph size. Normalized to the graph size limit. */
    private final double sizeRatio;

    /**
     * The ratios are stored as given, with no range checks.
     */
    public CostEstimate(
            double costRatio,
            double benefitRatio,
            double sizeRatio) {
        this.costRatio = costRatio;
        this.benefitRatio = benefitRatio;
        this.sizeRatio = sizeRatio;
    }

    public double getCostRatio() {
        return costRatio;
    }

    public double getBenefitRatio() {
        return benefitRatio;
    }

    public double getSizeRatio() {
        return sizeRatio;
    }

    public boolean isProfitable() {
        return sizeRatio <= 1.0;
    }

    /**
     * INVALID uses negative ratios and the largest size ratio, which no within-budget estimate
     * from CostModel produces. ZERO is what CostModel returns for zero-cost candidates.
     */
    public static final CostEstimate INVALID = new CostEstimate(-1, -1, Double.MAX_VALUE);
    public static final CostEstimate ZERO = new CostEstimate(0, 0, 0);
}

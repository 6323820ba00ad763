package com.oracle.graal.enterprise.o;

import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.nodes.FixedNode;

import com.oracle.graal.enterprise.m.CostModel;

/**
 * A strategy that implements a specific tail duplication policy.
 */
public interface DuplicationStrategy {
    /**
     * Compute the duplication target for the given simulation location.
     *
     * @param iterationParams any computed parameters for the specific simulation point
     * @return the target for the optimization
     */
    DuplicationTarget computeTarget(
            DuplicationParams iterationParams,
            DuplicationContext context,
            FixedNode next,
            int deltaNodes,
            int deltaSize);

    /**
     * Apply the optimization.
     *
     * @param context current simulation context
     */
    void apply(DuplicationContext context);

    /**
     * Return true if the node duplication should happen.
     */
    boolean shouldDuplicate(DebugContext debug);

    /**
     * Return the heuristic duplication benefit.
     */
    double getBenefit();

    /**
     * Return the underlying cost model.
     */
    CostModel getCostModel();
}

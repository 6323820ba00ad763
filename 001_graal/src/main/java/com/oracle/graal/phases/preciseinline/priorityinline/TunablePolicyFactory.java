/*
 * Builds the two tunable parts of the policy through static methods on a class that cannot be
 * instantiated. createCostModel returns a new composite model on every call. threshold reads
 * InliningCoefficient from the given options each time, so changing the options changes the result
 * with no cached state.
 */
package com.oracle.graal.phases.preciseinline.priorityinline;

import java.util.Arrays;

import org.graalvm.compiler.options.OptionKey;
import org.graalvm.compiler.options.OptionValues;

import com.oracle.graal.enterprise.inliningcost.BytecodeSwitchCostModel;
import com.oracle.graal.enterprise.inliningcost.CompositeCostModel;
import com.oracle.graal.enterprise.inliningcost.InlineCostModel;
import com.oracle.graal.enterprise.inliningcost.UnitCostModel;

/**
 * Makes the parts of the priority inlining policy that the tunables set: the cost model and the
 * threshold a target's priority must reach.
 */
public final class TunablePolicyFactory {

    /**
     * The tunables; PriorityInlineOptions describes them.
     */
    public static class Tunables {
        public static final OptionKey<Double> InliningCoefficient = new OptionKey<>(1.0);
    }

    /**
     * The root graph size, in nodes, at which a target needs a priority of 1 / InliningCoefficient.
     */
    static final double SIZE_SCALE = 1000;

    private TunablePolicyFactory() {
    }

    /** The neutral model combined with the interpreter switch rules. */
    public static InlineCostModel createCostModel() {
        // The unit model is placed before the interpreter switch model in the composite's list.
        return new CompositeCostModel(Arrays.asList(new UnitCostModel(), new BytecodeSwitchCostModel()));
    }

    /**
     * The lowest priority that a target may have to be inlined into a root graph of the given
     * size. It grows with the graph; a higher InliningCoefficient lowers it.
     */
    public static double threshold(OptionValues options, int rootGraphSize) {
        // With the default coefficient 1.0, a root of 500 nodes gives 500 / (1.0 * 1000) = 0.5. A
        // coefficient of 2.0 gives 0.25. In double arithmetic, a coefficient of 0 gives Infinity
        // for a positive size and NaN for size 0.
        return rootGraphSize / (Tunables.InliningCoefficient.getValue(options) * SIZE_SCALE);
    }
}

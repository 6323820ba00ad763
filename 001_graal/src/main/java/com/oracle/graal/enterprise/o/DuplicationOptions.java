/*
 * Declares the option keys and defaults that tune the duplication optimization, plus two fixed
 * iteration-depth bounds; each key is exposed by name through DuplicationOptionDescriptors, whose
 * declared value type for each entry matches the key's generic type here.
 */
package com.oracle.graal.enterprise.o;

import org.graalvm.compiler.options.OptionKey;

public class DuplicationOptions {
    public static final OptionKey<Double> DuplicationBudgetFactor = new OptionKey<>(0.25);

    public static final OptionKey<Double> DuplicationBudgetFactorLate = new OptionKey<>(0.5);

    public static final OptionKey<Boolean> ConsiderVectorizableLoops = new OptionKey<>(true);

    public static final OptionKey<Boolean> PenalizeComplexLoopControlFlow = new OptionKey<>(true);

    public static final OptionKey<Integer> MaxSimulationIterations = new OptionKey<>(2);

    public static final OptionKey<Integer> MaxGraphSizeNodeCost = new OptionKey<>(100000);

    public static final OptionKey<Double> DuplicationMinBranchFrequency = new OptionKey<>(
            0.66);

    public static final OptionKey<Boolean> SimulationPruneUnlikelyBranches = new OptionKey<>(true);

    /**
     * An integer, not a double, so a reduction factor given for this option is a whole number such
     * as the default 64.
     */
    public static final OptionKey<Integer> DuplicationCostReductionFactor = new OptionKey<>(64);

    public static final OptionKey<Boolean> DuplicateALot = new OptionKey<>(false);

    public static final OptionKey<Boolean> IgnoreBadDuplications = new OptionKey<>(true);

    public static final OptionKey<Boolean> MinimalRegions = new OptionKey<>(true);

    public static final OptionKey<Boolean> ScheduledDuplicationSimulation = new OptionKey<>(false);

    /**
     * The only key with no default value; its default is null.
     */
    public static final OptionKey<String> ExcludeFunctionFromDuplication = new OptionKey<>(null);

    public static final OptionKey<Boolean> TrackGraphSizesInDuplication = new OptionKey<>(false);

    /** Configuration: maximum possible iteration depth per invocation. */
    public static final int MAX_ITERATION_DEPTH = 3;

    /** Configuration: minimum iteration depth per invocation. */
    public static final int MIN_ITERATION_DEPTH = 1;

}

/*
 * Describes the fifteen options declared in DuplicationOptions so they can be looked up by name
 * and listed. get calls OptionDescriptor.create for a known name, linking it to the matching
 * OptionKey field, its value type, its help text and an Expert or Debug category; the iterator
 * hands out the same fifteen in alphabetical order by calling get with each name in turn. Nothing
 * is cached, so each lookup and each iteration step builds the descriptor anew. Adding an option
 * means a new case in get, a new index case in the iterator and a raised bound in hasNext.
 */
package com.oracle.graal.enterprise.o;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.graalvm.compiler.options.OptionDescriptor;
import org.graalvm.compiler.options.OptionDescriptors;
import org.graalvm.compiler.options.OptionType;

public class DuplicationOptionDescriptors implements OptionDescriptors {
    @SuppressWarnings("all")
    public OptionDescriptor get(String value) {
        // Matching is exact and case-sensitive because a String switch uses equals; passing null
        // throws NullPointerException instead of reaching the null return at the end.
        switch (value) {
            // Registered as Expert, like most entries here; the six Debug ones are DuplicateALot,
            // DuplicationBudgetFactorLate, ExcludeFunctionFromDuplication, MaxGraphSizeNodeCost,
            // ScheduledDuplicationSimulation and TrackGraphSizesInDuplication.
            case "ConsiderVectorizableLoops":
                return OptionDescriptor.create(
                    "ConsiderVectorizableLoops",
                    OptionType.Expert,
                    Boolean.class,
                    "Consider the vectorizability of loop during the duplication of a merge inside a loop.There are rare cases where duplication can destroy vectorization.",
                    DuplicationOptions.class,
                    "ConsiderVectorizableLoops",
                    DuplicationOptions.ConsiderVectorizableLoops,
                    false,
                    "");
            case "DuplicateALot":
                return OptionDescriptor.create(
                    "DuplicateALot",
                    OptionType.Debug,
                    Boolean.class,
                    "Perform Duplications as long as there is any sane improvement.",
                    DuplicationOptions.class,
                    "DuplicateALot",
                    DuplicationOptions.DuplicateALot,
                    false,
                    "");
            // Both budget factors are Double options; with the key defaults 0.25 here and 0.5 for
            // the late variant, the late factor is twice the early one relative to the same code
            // size.
            case "DuplicationBudgetFactor":
                return OptionDescriptor.create(
                    "DuplicationBudgetFactor",
                    OptionType.Expert,
                    Double.class,
                    "Percentage in node cost graph size for the duplication budget. Computed relative to the methods code size.",
                    DuplicationOptions.class,
                    "DuplicationBudgetFactor",
                    DuplicationOptions.DuplicationBudgetFactor,
                    false,
                    "");
            case "DuplicationBudgetFactorLate":
                return OptionDescriptor.create(
                    "DuplicationBudgetFactorLate",
                    OptionType.Debug,
                    Double.class,
                    "Percentage in node cost graph size for the late duplication budget. Computed relative to the methods code size.",
                    DuplicationOptions.class,
                    "DuplicationBudgetFactorLate",
                    DuplicationOptions.DuplicationBudgetFactorLate,
                    false,
                    "");
            // Declared as Integer.class to agree with the OptionKey<Integer> field in
            // DuplicationOptions, whose default is 64.
            case "DuplicationCostReductionFactor":
                return OptionDescriptor.create(
                    "DuplicationCostReductionFactor",
                    OptionType.Expert,
                    Integer.class,
                    "Cost/Benefit heuristic for EE simulation-based code duplication: reduce cost by a constant factor when comparing with relative benefit.",
                    DuplicationOptions.class,
                    "DuplicationCostReductionFactor",
                    DuplicationOptions.DuplicationCostReductionFactor,
                    false,
                    "");
            // Its Double value type matches the 0.66 default of the key.
            case "DuplicationMinBranchFrequency":
                return OptionDescriptor.create(
                    "DuplicationMinBranchFrequency",
                    OptionType.Expert,
                    Double.class,
                    "Ignore low frequency branches during duplication.",
                    DuplicationOptions.class,
                    "DuplicationMinBranchFrequency",
                    DuplicationOptions.DuplicationMinBranchFrequency,
                    false,
                    "");
            // The only String option; its key defaults to null, yet the descriptor still points to
            // that key when no filter text has been given.
            case "ExcludeFunctionFromDuplication":
                return OptionDescriptor.create(
                    "ExcludeFunctionFromDuplication",
                    OptionType.Debug,
                    String.class,
                    "Exclude compilations that MethodFilter.match this string from the duplication optimization.",
                    DuplicationOptions.class,
                    "ExcludeFunctionFromDuplication",
                    DuplicationOptions.ExcludeFunctionFromDuplication,
                    false,
                    "");
            case "IgnoreBadDuplications":
                return OptionDescriptor.create(
                    "IgnoreBadDuplications",
                    OptionType.Expert,
                    Boolean.class,
                    "Ignore duplications with a bad benefit cost relation.",
                    DuplicationOptions.class,
                    "IgnoreBadDuplications",
                    DuplicationOptions.IgnoreBadDuplications,
                    false,
                    "");
            // An Integer limit whose key defaults to 100000 node cost units.
            case "MaxGraphSizeNodeCost":
                return OptionDescriptor.create(
                    "MaxGraphSizeNodeCost",
                    OptionType.Debug,
                    Integer.class,
                    "Maximum node cost graph size for duplication. If a graph is bigger duplication will stop.",
                    DuplicationOptions.class,
                    "MaxGraphSizeNodeCost",
                    DuplicationOptions.MaxGraphSizeNodeCost,
                    false,
                    "");
            // An Integer count whose key defaults to 2 iterations per invocation.
            case "MaxSimulationIterations":
                return OptionDescriptor.create(
                    "MaxSimulationIterations",
                    OptionType.Expert,
                    Integer.class,
                    "Maximum simulation-duplication iterations of the duplication optimization per invocation.",
                    DuplicationOptions.class,
                    "MaxSimulationIterations",
                    DuplicationOptions.MaxSimulationIterations,
                    false,
                    "");
            case "MinimalRegions":
                return OptionDescriptor.create(
                    "MinimalRegions",
                    OptionType.Expert,
                    Boolean.class,
                    "Try to reduce duplication code size to the minimal amount of code.",
                    DuplicationOptions.class,
                    "MinimalRegions",
                    DuplicationOptions.MinimalRegions,
                    false,
                    "");
            case "PenalizeComplexLoopControlFlow":
                return OptionDescriptor.create(
                    "PenalizeComplexLoopControlFlow",
                    OptionType.Expert,
                    Boolean.class,
                    "Increase the cost of duplicating control flow splits inside loops if they are not foldable.The generally tend to complicate control flow and generate worse code in the backend.",
                    DuplicationOptions.class,
                    "PenalizeComplexLoopControlFlow",
                    DuplicationOptions.PenalizeComplexLoopControlFlow,
                    false,
                    "");
            // A Boolean choice between the two simulation modes named in the help text; its key
            // defaults to false.
            case "ScheduledDuplicationSimulation":
                return OptionDescriptor.create(
                    "ScheduledDuplicationSimulation",
                    OptionType.Debug,
                    Boolean.class,
                    "Simulation can either only process fixed nodes or schedule the graph and also process floating nodes.",
                    DuplicationOptions.class,
                    "ScheduledDuplicationSimulation",
                    DuplicationOptions.ScheduledDuplicationSimulation,
                    false,
                    "");
            case "SimulationPruneUnlikelyBranches":
                return OptionDescriptor.create(
                    "SimulationPruneUnlikelyBranches",
                    OptionType.Expert,
                    Boolean.class,
                    "Ignore low frequency branches during simulation.",
                    DuplicationOptions.class,
                    "SimulationPruneUnlikelyBranches",
                    DuplicationOptions.SimulationPruneUnlikelyBranches,
                    false,
                    "");
            // Only the help text ties this option to Count being enabled; nothing in the
            // descriptor checks that.
            case "TrackGraphSizesInDuplication":
                return OptionDescriptor.create(
                    "TrackGraphSizesInDuplication",
                    OptionType.Debug,
                    Boolean.class,
                    "Enable (if Count is enabled) graph size tracking during every duplication iteration.",
                    DuplicationOptions.class,
                    "TrackGraphSizesInDuplication",
                    DuplicationOptions.TrackGraphSizesInDuplication,
                    false,
                    "");
        }
        // Unknown names return null, so a caller probing for a name has to handle a missing
        // descriptor.
        return null;
    }

    public Iterator<OptionDescriptor> iterator() {
        // Each call creates an iterator with its own index starting at 0, so repeated iteration
        // begins at the first entry again.
        return new Iterator() {
            int index = 0;

            @Override
            public boolean hasNext() {
                // 15 is the number of cases in get and in nextDescriptor below; if it were lower
                // some options would never be listed, and if higher next would end in
                // NoSuchElementException from the default case.
                return index < 15;
            }

            public OptionDescriptor nextDescriptor() {
                // index++ yields the current position and moves the cursor on, so the first call
                // returns ConsiderVectorizableLoops with index becoming 1, and the fifteenth
                // returns TrackGraphSizesInDuplication with index becoming 15, after which hasNext
                // is false.
                switch (index++) {
                    case 0:
                        return DuplicationOptionDescriptors.this.get("ConsiderVectorizableLoops");
                    case 1:
                        return DuplicationOptionDescriptors.this.get("DuplicateALot");
                    case 2:
                        return DuplicationOptionDescriptors.this.get("DuplicationBudgetFactor");
                    case 3:
                        return DuplicationOptionDescriptors.this.get("DuplicationBudgetFactorLate");
                    case 4:
                        return DuplicationOptionDescriptors.this.get("DuplicationCostReductionFactor");
                    case 5:
                        return DuplicationOptionDescriptors.this.get("DuplicationMinBranchFrequency");
                    case 6:
                        return DuplicationOptionDescriptors.this.get("ExcludeFunctionFromDuplication");
                    case 7:
                        return DuplicationOptionDescriptors.this.get("IgnoreBadDuplications");
                    case 8:
                        return DuplicationOptionDescriptors.this.get("MaxGraphSizeNodeCost");
                    case 9:
                        return DuplicationOptionDescriptors.this.get("MaxSimulationIterations");
                    case 10:
                        return DuplicationOptionDescriptors.this.get("MinimalRegions");
                    case 11:
                        return DuplicationOptionDescriptors.this.get("PenalizeComplexLoopControlFlow");
                    case 12:
                        return DuplicationOptionDescriptors.this.get("ScheduledDuplicationSimulation");
                    case 13:
                        return DuplicationOptionDescriptors.this.get("SimulationPruneUnlikelyBranches");
                    case 14:
                        return DuplicationOptionDescriptors.this.get("TrackGraphSizesInDuplication");
                    default:
                        // Reached only when next is called after hasNext has returned false.
                        throw new NoSuchElementException();
                }
            }

            // Forwards to nextDescriptor; because the Iterator is raw, the declared return type is
            // Object.
            public Object next() {
                return nextDescriptor();
            }
        };
    }
}

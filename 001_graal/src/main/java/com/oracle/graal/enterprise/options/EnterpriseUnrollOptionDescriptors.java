/*
 * Provides descriptors for the partial-unrolling options declared in
 * PartialUnrollPhase.PartialUnrollOptions, as an OptionDescriptors implementation. get maps an
 * exact option name to an OptionDescriptor. That descriptor ties together the name, option
 * category, value type, help text, declaring class, field name and OptionKey. get answers null for
 * any other name. iterator steps a fixed index from 0 to 19 and asks get for one name per step, so
 * both methods must list the same twenty names.
 */
package com.oracle.graal.enterprise.options;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.graalvm.compiler.options.OptionDescriptor;
import org.graalvm.compiler.options.OptionDescriptors;
import org.graalvm.compiler.options.OptionType;

public class EnterpriseUnrollOptionDescriptors implements OptionDescriptors {
    /**
     * A String switch compares by hash and then by equals, so lookup is exact and case-sensitive,
     * and a null name throws NullPointerException instead of reaching the default.
     */
    @Override
    public OptionDescriptor get(String value) {
        switch (value) {
            // Each entry repeats the option name as the descriptor name and the field name, and
            // refers to the key field of the same name; every entry passes the same trailing false
            // and empty string, so a renamed field needs all three spots changed.
            case "InsertPreMainPostOnly": return OptionDescriptor.create("InsertPreMainPostOnly", OptionType.Debug, Boolean.class, "Do not unroll the main loop, only create pre-main-post.", PartialUnrollPhase.PartialUnrollOptions.class, "InsertPreMainPostOnly", PartialUnrollPhase.PartialUnrollOptions.InsertPreMainPostOnly, false, "");
            case "ForceUnroll": return OptionDescriptor.create("ForceUnroll", OptionType.Debug, Boolean.class, "Force partial unrolling of loops if at all possible.", PartialUnrollPhase.PartialUnrollOptions.class, "ForceUnroll", PartialUnrollPhase.PartialUnrollOptions.ForceUnroll, false, "");
            case "EnterprisePartialUnroll": return OptionDescriptor.create("EnterprisePartialUnroll", OptionType.Debug, Boolean.class, "Enable EE version of partial loop unrolling that considers more loop shapes for unrolling.", PartialUnrollPhase.PartialUnrollOptions.class, "EnterprisePartialUnroll", PartialUnrollPhase.PartialUnrollOptions.EnterprisePartialUnroll, false, "");
            case "RespectVectorization": return OptionDescriptor.create("RespectVectorization", OptionType.Debug, Boolean.class, "Try avoid unrolling vectorizable loops.", PartialUnrollPhase.PartialUnrollOptions.class, "RespectVectorization", PartialUnrollPhase.PartialUnrollOptions.RespectVectorization, false, "");
            case "UnrollInvertedLoops": return OptionDescriptor.create("UnrollInvertedLoops", OptionType.Debug, Boolean.class, "Unroll inverted (tail counted) loops.", PartialUnrollPhase.PartialUnrollOptions.class, "UnrollInvertedLoops", PartialUnrollPhase.PartialUnrollOptions.UnrollInvertedLoops, false, "");
            case "UnrollMultiEndLoops": return OptionDescriptor.create("UnrollMultiEndLoops", OptionType.Debug, Boolean.class, "Unroll loops with multiple loop ends.", PartialUnrollPhase.PartialUnrollOptions.class, "UnrollMultiEndLoops", PartialUnrollPhase.PartialUnrollOptions.UnrollMultiEndLoops, false, "");
            case "UnrollMultiExitLoops": return OptionDescriptor.create("UnrollMultiExitLoops", OptionType.Debug, Boolean.class, "Unroll loops with multiple loop exits.", PartialUnrollPhase.PartialUnrollOptions.class, "UnrollMultiExitLoops", PartialUnrollPhase.PartialUnrollOptions.UnrollMultiExitLoops, false, "");
            // This and the seven entries above are all Boolean options of type Debug.
            case "UnrollEmptyLoops": return OptionDescriptor.create("UnrollEmptyLoops", OptionType.Debug, Boolean.class, "Unroll empty loops.", PartialUnrollPhase.PartialUnrollOptions.class, "UnrollEmptyLoops", PartialUnrollPhase.PartialUnrollOptions.UnrollEmptyLoops, false, "");

            // The two per-tier switches are the last Boolean entries; every entry after them
            // carries an Integer value.
            case "HighTierPartialUnrolling": return OptionDescriptor.create("HighTierPartialUnrolling", OptionType.Debug, Boolean.class, "Enable EE partial unrolling in high tier.", PartialUnrollPhase.PartialUnrollOptions.class, "HighTierPartialUnrolling", PartialUnrollPhase.PartialUnrollOptions.HighTierPartialUnrolling, false, "");
            case "MidTierPartialUnrolling": return OptionDescriptor.create("MidTierPartialUnrolling", OptionType.Debug, Boolean.class, "Enable EE partial unrolling in mid tier.", PartialUnrollPhase.PartialUnrollOptions.class, "MidTierPartialUnrolling", PartialUnrollPhase.PartialUnrollOptions.MidTierPartialUnrolling, false, "");
            // The iteration and size limits come in pairs, one entry per tier, with matching
            // option names, key fields and help texts.
            case "PartialUnrollMaxIterationsHighTier": return OptionDescriptor.create("PartialUnrollMaxIterationsHighTier", OptionType.Expert, Integer.class, "Maximum number of iterations to unroll for a high tier main loop.", PartialUnrollPhase.PartialUnrollOptions.class, "PartialUnrollMaxIterationsHighTier", PartialUnrollPhase.PartialUnrollOptions.PartialUnrollMaxIterationsHighTier, false, "");
            case "PartialUnrollMaxIterationsMidTier": return OptionDescriptor.create("PartialUnrollMaxIterationsMidTier", OptionType.Expert, Integer.class, "Maximum number of iterations to unroll for a mid tier main loop.", PartialUnrollPhase.PartialUnrollOptions.class, "PartialUnrollMaxIterationsMidTier", PartialUnrollPhase.PartialUnrollOptions.PartialUnrollMaxIterationsMidTier, false, "");
            case "PartialUnrollMaxSizeHighTier": return OptionDescriptor.create("PartialUnrollMaxSizeHighTier", OptionType.Expert, Integer.class, "Maximum node cost size of a loop to be considered for high tier unrolling.", PartialUnrollPhase.PartialUnrollOptions.class, "PartialUnrollMaxSizeHighTier", PartialUnrollPhase.PartialUnrollOptions.PartialUnrollMaxSizeHighTier, false, "");
            case "PartialUnrollMaxSizeMidTier": return OptionDescriptor.create("PartialUnrollMaxSizeMidTier", OptionType.Expert, Integer.class, "Maximum node cost size of a loop to be considered for mid tier tier unrolling.", PartialUnrollPhase.PartialUnrollOptions.class, "PartialUnrollMaxSizeMidTier", PartialUnrollPhase.PartialUnrollOptions.PartialUnrollMaxSizeMidTier, false, "");
            case "PartialUnrollMinFrequency": return OptionDescriptor.create("PartialUnrollMinFrequency", OptionType.Expert, Integer.class, "Minimal loop frequency to consider a loop for partial unrolling", PartialUnrollPhase.PartialUnrollOptions.class, "PartialUnrollMinFrequency", PartialUnrollPhase.PartialUnrollOptions.PartialUnrollMinFrequency, false, "");
            // The cost-reduction factors follow the same per-tier pairing and, like the limits
            // above, are Expert options.
            case "PartialUnrollCostReductionFactorHighTier": return OptionDescriptor.create("PartialUnrollCostReductionFactorHighTier", OptionType.Expert, Integer.class, "Cost/Benefit heuristic for EE unrolling in high tier: reduce cost by a constant factor when comparing with relative benefit.", PartialUnrollPhase.PartialUnrollOptions.class, "PartialUnrollCostReductionFactorHighTier", PartialUnrollPhase.PartialUnrollOptions.PartialUnrollCostReductionFactorHighTier, false, "");
            case "PartialUnrollCostReductionFactorMidTier": return OptionDescriptor.create("PartialUnrollCostReductionFactorMidTier", OptionType.Expert, Integer.class, "Cost/Benefit heuristic for EE unrolling in mid tier: reduce cost by a constant factor when comparing with relative benefit.", PartialUnrollPhase.PartialUnrollOptions.class, "PartialUnrollCostReductionFactorMidTier", PartialUnrollPhase.PartialUnrollOptions.PartialUnrollCostReductionFactorMidTier, false, "");
            case "NonCountedStripMinedBenefitBoost": return OptionDescriptor.create("NonCountedStripMinedBenefitBoost", OptionType.Expert, Integer.class, "Benefit boost for strip mined non counted loops.", PartialUnrollPhase.PartialUnrollOptions.class, "NonCountedStripMinedBenefitBoost", PartialUnrollPhase.PartialUnrollOptions.NonCountedStripMinedBenefitBoost, false, "");
            // This and the next entry are the only Integer options typed Debug rather than Expert;
            // they differ in whether the counted loop exit sinks.
            case "MultiExitCostFactor": return OptionDescriptor.create("MultiExitCostFactor", OptionType.Debug, Integer.class, "Cost/Benefit heuristic for EE unrolling: If a loop has multiple exits, cost is increased by this value for every none-sinking loop exit.", PartialUnrollPhase.PartialUnrollOptions.class, "MultiExitCostFactor", PartialUnrollPhase.PartialUnrollOptions.MultiExitCostFactor, false, "");
            case "MultiExitCostFactorSink": return OptionDescriptor.create("MultiExitCostFactorSink", OptionType.Debug, Integer.class, "Cost/Benefit heuristic for EE unrolling: If a loop has multiple exits, cost is increased by this value for every sinking loop exit.", PartialUnrollPhase.PartialUnrollOptions.class, "MultiExitCostFactorSink", PartialUnrollPhase.PartialUnrollOptions.MultiExitCostFactorSink, false, "");
            // Any name not listed, including one spelled with different case, yields null rather
            // than an exception.
            default: return null;
        }
    }

    /**
     * Each call returns a new iterator with its own index starting at 0, so separate traversals do
     * not interfere; remove keeps the Iterator default, which throws
     * UnsupportedOperationException.
     */
    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // Position of the next name to return; only next advances it.
            int index = 0;

            @Override
            public boolean hasNext() {
                // Twenty matches the number of case labels in get and in next; if these counts
                // drift apart, iteration stops early or runs into the NoSuchElementException
                // default.
                return index < 20;
            }

            @Override
            public OptionDescriptor next() {
                // The post-increment reads the current position and advances it in one step, so
                // after case 19 the index is 20 and hasNext turns false; a further next call
                // throws but still bumps the index.
                switch(index++) {
                    // Names are listed alphabetically rather than in get's grouping; each string
                    // must match a case label exactly, since a mismatch makes get return null here
                    // instead of failing.
                    case 0: return get("EnterprisePartialUnroll");
                    case 1: return get("ForceUnroll");
                    case 2: return get("HighTierPartialUnrolling");
                    case 3: return get("InsertPreMainPostOnly");
                    case 4: return get("MidTierPartialUnrolling");
                    case 5: return get("MultiExitCostFactor");
                    case 6: return get("MultiExitCostFactorSink");
                    case 7: return get("NonCountedStripMinedBenefitBoost");
                    case 8: return get("PartialUnrollCostReductionFactorHighTier");
                    case 9: return get("PartialUnrollCostReductionFactorMidTier");
                    case 10: return get("PartialUnrollMaxIterationsHighTier");
                    case 11: return get("PartialUnrollMaxIterationsMidTier");
                    case 12: return get("PartialUnrollMaxSizeHighTier");
                    case 13: return get("PartialUnrollMaxSizeMidTier");
                    case 14: return get("PartialUnrollMinFrequency");
                    case 15: return get("RespectVectorization");
                    case 16: return get("UnrollEmptyLoops");
                    case 17: return get("UnrollInvertedLoops");
                    case 18: return get("UnrollMultiEndLoops");
                    case 19: return get("UnrollMultiExitLoops");
                    // Reached only when next is called after hasNext has returned false.
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
}

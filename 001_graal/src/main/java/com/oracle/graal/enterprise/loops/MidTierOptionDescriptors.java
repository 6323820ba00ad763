/*
 * Supplies descriptors for the ten boolean debug options in EnterpriseMidTier.MidTierOptions, by
 * exact name through get and in name order through iterator. Each descriptor binds the name to its
 * option key and declaring class, with a help text that is empty for seven of them. The iterator
 * is stateful and lazy: it holds an index and calls get for one name per step. It therefore
 * depends on get knowing every name it lists.
 */
package com.oracle.graal.enterprise.loops;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.graalvm.compiler.options.OptionDescriptor;
import org.graalvm.compiler.options.OptionDescriptors;
import org.graalvm.compiler.options.OptionType;

public class MidTierOptionDescriptors implements OptionDescriptors {
    @Override
    public OptionDescriptor get(String value) {
        // Matching is exact and case-sensitive. A null name throws NullPointerException from the
        // string switch.
        switch (value) {
            case "InfeasiblePathCorrelation" : return OptionDescriptor.create("InfeasiblePathCorrelation",
                OptionType.Debug, Boolean.class, "", EnterpriseMidTier.MidTierOptions.class,
                "InfeasiblePathCorrelation", EnterpriseMidTier.MidTierOptions.InfeasiblePathCorrelation, false, "");
            case "OptDeDuplication" : return OptionDescriptor.create("OptDeDuplication", OptionType.Debug,
                Boolean.class, "", EnterpriseMidTier.MidTierOptions.class, "OptDeDuplication",
                EnterpriseMidTier.MidTierOptions.OptDeDuplication, false, "");
            case "OptExactArithmetic" : return OptionDescriptor.create("OptExactArithmetic", OptionType.Debug,
                Boolean.class, "", EnterpriseMidTier.MidTierOptions.class, "OptExactArithmetic",
                EnterpriseMidTier.MidTierOptions.OptExactArithmetic, false, "");
            case "OptGuardRangeGrouping" : return OptionDescriptor.create("OptGuardRangeGrouping",
                OptionType.Debug, Boolean.class, "", EnterpriseMidTier.MidTierOptions.class, "OptGuardRangeGrouping",
                EnterpriseMidTier.MidTierOptions.OptGuardRangeGrouping, false, "");
            case "OptLockElimination" : return OptionDescriptor.create("OptLockElimination", OptionType.Debug,
                Boolean.class, "", EnterpriseMidTier.MidTierOptions.class, "OptLockElimination",
                EnterpriseMidTier.MidTierOptions.OptLockElimination, false, "");
            case "OptWriteBarrierElimination" : return OptionDescriptor.create("OptWriteBarrierElimination",
                OptionType.Debug, Boolean.class, "Eliminate redundant write barriers.",
                EnterpriseMidTier.MidTierOptions.class, "OptWriteBarrierElimination",
                EnterpriseMidTier.MidTierOptions.OptWriteBarrierElimination, false, "");
            case "OptWriteMotion" : return OptionDescriptor.create("OptWriteMotion", OptionType.Debug,
                Boolean.class, "Perform write sinking.", EnterpriseMidTier.MidTierOptions.class, "OptWriteMotion",
                EnterpriseMidTier.MidTierOptions.OptWriteMotion, false, "");
            case "OptimisticAliasingAnalysis" : return OptionDescriptor.create("OptimisticAliasingAnalysis",
                OptionType.Debug, Boolean.class, "", EnterpriseMidTier.MidTierOptions.class,
                "OptimisticAliasingAnalysis", EnterpriseMidTier.MidTierOptions.OptimisticAliasingAnalysis, false, "");
            case "StripMineNonCountedLoops" : return OptionDescriptor.create("StripMineNonCountedLoops",
                OptionType.Debug, Boolean.class, "", EnterpriseMidTier.MidTierOptions.class,
                "StripMineNonCountedLoops", EnterpriseMidTier.MidTierOptions.StripMineNonCountedLoops, false, "");
            case "VerifyWriteBarrierElimination" : return OptionDescriptor.create("VerifyWriteBarrierElimination",
                OptionType.Debug, Boolean.class, "Add code to verify that eliminated barriers weren't needed.",
                EnterpriseMidTier.MidTierOptions.class, "VerifyWriteBarrierElimination",
                EnterpriseMidTier.MidTierOptions.VerifyWriteBarrierElimination, false, "");
        }
        // Names not listed above, including those from the low-tier set, give null.
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int index = 0;
            @Override
            public boolean hasNext() {
                // 10 matches the ten cases in next. After the tenth call, for example, index is 10
                // and hasNext is false, so a further next throws.
                return index < 10;
            }

            @Override
            public OptionDescriptor next() {
                // Reads the index and then advances it, so the first call returns the
                // InfeasiblePathCorrelation descriptor and moves index from 0 to 1.
                switch(index++) {
                    case 0 : return MidTierOptionDescriptors.this.get("InfeasiblePathCorrelation");
                    case 1 : return MidTierOptionDescriptors.this.get("OptDeDuplication");
                    case 2 : return MidTierOptionDescriptors.this.get("OptExactArithmetic");
                    case 3 : return MidTierOptionDescriptors.this.get("OptGuardRangeGrouping");
                    case 4 : return MidTierOptionDescriptors.this.get("OptLockElimination");
                    case 5 : return MidTierOptionDescriptors.this.get("OptWriteBarrierElimination");
                    case 6 : return MidTierOptionDescriptors.this.get("OptWriteMotion");
                    case 7 : return MidTierOptionDescriptors.this.get("OptimisticAliasingAnalysis");
                    case 8 : return MidTierOptionDescriptors.this.get("StripMineNonCountedLoops");
                    case 9 : return MidTierOptionDescriptors.this.get("VerifyWriteBarrierElimination");
                }
                // Reached only once index has passed 9.
                throw new NoSuchElementException();
            }
        };
    }
}

/*
 * Supplies descriptors for the six boolean debug options declared in
 * EnterpriseLowTier.LowTierOptions. They are looked up by name through get or listed in name order
 * through iterator. Each descriptor ties the option name to its key, its declaring class and a
 * help text, which is empty for OptLateDuplication. The iterator keeps only an index and delegates
 * to get, so a name added to one must be added to the other.
 */
package com.oracle.graal.enterprise.loops;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.graalvm.compiler.options.OptionDescriptor;
import org.graalvm.compiler.options.OptionDescriptors;
import org.graalvm.compiler.options.OptionType;

public class LowTierOptionDescriptors implements OptionDescriptors {
    @Override
    public OptionDescriptor get(String value) {
        // Names match exactly and case-sensitively. A null name throws NullPointerException from
        // the string switch.
        switch (value) {
            case "BreakChainedPhis" : return OptionDescriptor.create("BreakChainedPhis", OptionType.Debug, Boolean.class,
                "Break chained phis", EnterpriseLowTier.LowTierOptions.class, "BreakChainedPhis",
                EnterpriseLowTier.LowTierOptions.BreakChainedPhis, false, "");
            case "MinifyInvertedPhis" : return OptionDescriptor.create("MinifyInvertedPhis", OptionType.Debug,
                Boolean.class, "Minify inverted phis", EnterpriseLowTier.LowTierOptions.class, "MinifyInvertedPhis",
                EnterpriseLowTier.LowTierOptions.MinifyInvertedPhis, false, "");
            case "OptLateDuplication" : return OptionDescriptor.create("OptLateDuplication", OptionType.Debug,
                Boolean.class, "", EnterpriseLowTier.LowTierOptions.class, "OptLateDuplication",
                EnterpriseLowTier.LowTierOptions.OptLateDuplication, false, "");
            case "OptPropagateEquality" : return OptionDescriptor.create("OptPropagateEquality", OptionType.Debug,
                Boolean.class, "Propagate equality into dominated nodes.", EnterpriseLowTier.LowTierOptions.class,
                "OptPropagateEquality", EnterpriseLowTier.LowTierOptions.OptPropagateEquality, false, "");
            case "OptimizeLoopAccesses" : return OptionDescriptor.create("OptimizeLoopAccesses", OptionType.Debug,
                Boolean.class, "Enable access node optimizations for loops", EnterpriseLowTier.LowTierOptions.class,
                "OptimizeLoopAccesses", EnterpriseLowTier.LowTierOptions.OptimizeLoopAccesses, false, "");
            case "TimeStampProfiling" : return OptionDescriptor.create("TimeStampProfiling", OptionType.Debug,
                Boolean.class, "Profile method execution time.", EnterpriseLowTier.LowTierOptions.class,
                "TimeStampProfiling", EnterpriseLowTier.LowTierOptions.TimeStampProfiling, false, "");
        }
        // An unknown name gives null rather than an exception.
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int index = 0;
            @Override
            public boolean hasNext() {
                // 6 must equal the number of cases in next. A larger value would make next throw
                // NoSuchElementException while hasNext still reports true.
                return index < 6;
            }

            @Override
            public OptionDescriptor next() {
                // The post-increment reads the current index and then advances it, so each call
                // returns the next name once. Once index has passed 5, every further call throws.
                switch(index++) {
                    case 0 : return LowTierOptionDescriptors.this.get("BreakChainedPhis");
                    case 1 : return LowTierOptionDescriptors.this.get("MinifyInvertedPhis");
                    case 2 : return LowTierOptionDescriptors.this.get("OptLateDuplication");
                    case 3 : return LowTierOptionDescriptors.this.get("OptPropagateEquality");
                    case 4 : return LowTierOptionDescriptors.this.get("OptimizeLoopAccesses");
                    case 5 : return LowTierOptionDescriptors.this.get("TimeStampProfiling");
                }
                throw new NoSuchElementException();
            }
        };
    }
}

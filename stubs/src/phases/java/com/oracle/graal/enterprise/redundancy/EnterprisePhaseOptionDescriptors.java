/* Stand-in of a whole optimization that the tiers only construct: the option table of its holder. */
package com.oracle.graal.enterprise.redundancy;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.graalvm.compiler.options.OptionDescriptor;
import org.graalvm.compiler.options.OptionDescriptors;
import org.graalvm.compiler.options.OptionType;

/**
 * Access to option descriptors declared in {@link EnterprisePhase.PartialRedundancyOptions}.
 */
public class EnterprisePhaseOptionDescriptors implements OptionDescriptors {
    /**
     * Returns null for any name other than the one declared option.
     */
    @Override
    public OptionDescriptor get(String value) {
        switch (value) {
            case "PartialRedundancyElimination": return OptionDescriptor.create(
                            "PartialRedundancyElimination",
                            OptionType.Debug,
                            Boolean.class,
                            "Eliminate partially redundant computations while scheduling the low tier.",
                            EnterprisePhase.PartialRedundancyOptions.class,
                            "PartialRedundancyElimination",
                            EnterprisePhase.PartialRedundancyOptions.PartialRedundancyElimination,
                            false,
                            "");
            default: return null;
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int i = 0;

            @Override
            public boolean hasNext() {
                return i < 1;
            }

            @Override
            public OptionDescriptor next() {
                switch (i++) {
                    case 0: return get("PartialRedundancyElimination");
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
}

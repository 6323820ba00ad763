/*
 * Exposes the InliningCoefficient option of TunablePolicyFactory.Tunables to the option system, by
 * name lookup and by iteration; the iterator reuses get, so both paths build the descriptor the
 * same way.
 */
package com.oracle.graal.phases.preciseinline.priorityinline;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.graalvm.compiler.options.OptionDescriptor;
import org.graalvm.compiler.options.OptionDescriptors;
import org.graalvm.compiler.options.OptionType;

/**
 * The priority inline sub-options.
 */
public class PriorityInlineOptions implements OptionDescriptors {

    @Override
    public OptionDescriptor get(String value) {
        // Matching is exact and case-sensitive; any other name falls through and yields null.
        switch (value) {
            case "InliningCoefficient":
                return OptionDescriptor.create("InliningCoefficient", OptionType.Expert, Double.class, "The coefficient used to compute the inlining threshold; the higher, the more to inline.",
                        TunablePolicyFactory.Tunables.class, "InliningCoefficient", TunablePolicyFactory.Tunables.InliningCoefficient, false, "");
        }
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {

            int index = 0;

            @Override
            public boolean hasNext() {
                // The bound of 1 must equal the number of cases in next, so adding an option means
                // raising it too.
                return this.index < 1;
            }

            @Override
            public OptionDescriptor next() {
                // Post-increment makes the first call take case 0; every later call throws
                // NoSuchElementException.
                switch (this.index++) {
                    case 0:
                        return get("InliningCoefficient");
                }
                throw new NoSuchElementException();
            }
        };
    }
}

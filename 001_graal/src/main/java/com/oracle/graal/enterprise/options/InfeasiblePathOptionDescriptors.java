/*
 * Exposes the InfeasiblePathCorrelationWindowSize option of
 * InfeasiblePathPhase.InfeasiblePathOptions as an OptionDescriptors. get returns its Expert,
 * Integer-typed descriptor for that exact name and null for any other, and iterator yields that
 * one descriptor.
 */
package com.oracle.graal.enterprise.options;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.graalvm.compiler.options.OptionDescriptor;
import org.graalvm.compiler.options.OptionDescriptors;
import org.graalvm.compiler.options.OptionType;

public class InfeasiblePathOptionDescriptors implements OptionDescriptors {
    @Override
    public OptionDescriptor get(String value) {
        switch (value) {
            case "InfeasiblePathCorrelationWindowSize": return OptionDescriptor.create("InfeasiblePathCorrelationWindowSize", OptionType.Expert, Integer.class, "Limit of the number of dominating if nodes to consider in infeasible path correlation to avoid compile time explosion.", InfeasiblePathPhase.InfeasiblePathOptions.class, "InfeasiblePathCorrelationWindowSize", InfeasiblePathPhase.InfeasiblePathOptions.InfeasiblePathCorrelationWindowSize, false, "");
            // Unknown names, including case variants, return null.
            default: return null;
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int index = 0;

            @Override
            public boolean hasNext() {
                // With one descriptor, hasNext is true only while index is 0; a second next call
                // throws NoSuchElementException.
                return index < 1;
            }

            @Override
            public OptionDescriptor next() {
                switch(index++) {
                    case 0: return get("InfeasiblePathCorrelationWindowSize");
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
}

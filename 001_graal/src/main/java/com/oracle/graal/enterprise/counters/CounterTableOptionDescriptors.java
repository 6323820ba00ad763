/*
 * Exposes the one option of CounterTable.Options to the option system, by name lookup and by
 * iteration.
 */
package com.oracle.graal.enterprise.counters;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.graalvm.compiler.options.OptionDescriptor;
import org.graalvm.compiler.options.OptionDescriptors;
import org.graalvm.compiler.options.OptionType;

/**
 * Access to option descriptors declared in {@link CounterTable.Options}.
 */
public class CounterTableOptionDescriptors implements OptionDescriptors {
    @Override
    public OptionDescriptor get(String value) {
        // The descriptor ties the option's name to its OptionKey, so a parsed value reaches
        // CounterTable.Options.MaxCpuLocalsPerCounter.
        switch (value) {
            case "MaxCpuLocalsPerCounter": return OptionDescriptor.create("MaxCpuLocalsPerCounter", OptionType.Debug,
                Integer.class, "Most CPU-local cells a counter is split into.",
                CounterTable.Options.class, "MaxCpuLocalsPerCounter", CounterTable.Options.MaxCpuLocalsPerCounter);
            // Unknown names give null rather than an exception.
            default: return null;
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int i = 0;

            @Override
            public boolean hasNext() {
                // There is one option, so iteration ends after a single element.
                return i < 1;
            }

            @Override
            public OptionDescriptor next() {
                switch (i++) {
                    case 0: return get("MaxCpuLocalsPerCounter");
                    // Calling next past the end throws, as the Iterator contract requires.
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
}

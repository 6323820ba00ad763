/*
 * Serves the SimulationBasedLoopPeeling option of SimulationLoopPolicy.Options to the options
 * framework, by name through get and by iteration. get creates a new Expert, Boolean-typed
 * descriptor with its help text on each call and returns null for unknown names; the iterator
 * yields that one descriptor by calling get.
 */
package com.oracle.graal.enterprise.loops;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.graalvm.compiler.options.OptionDescriptor;
import org.graalvm.compiler.options.OptionDescriptors;
import org.graalvm.compiler.options.OptionType;

/**
 * Access to option descriptors declared in {@link SimulationLoopPolicy.Options}.
 */
public class SimulationLoopPolicyOptionDescriptors implements OptionDescriptors {
    public OptionDescriptor get(String value) {
        switch(value) {
            case "SimulationBasedLoopPeeling": return OptionDescriptor.create(
                            "SimulationBasedLoopPeeling",
                            OptionType.Expert,
                            Boolean.class,
                            "Use DBDS algorithm to simulate the impact of peeling on a loop.",
                            SimulationLoopPolicy.Options.class,
                            "SimulationBasedLoopPeeling",
                            SimulationLoopPolicy.Options.SimulationBasedLoopPeeling,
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
                // i is incremented before the switch, so the iterator yields the one descriptor
                // once, after which hasNext is false and next throws NoSuchElementException.
                switch (i++) {
                    case 0: return get("SimulationBasedLoopPeeling");
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
}

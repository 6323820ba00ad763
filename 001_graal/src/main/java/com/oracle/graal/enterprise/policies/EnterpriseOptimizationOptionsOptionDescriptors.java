/*
 * Describes the InvertVectorizableLoops option of EnterpriseOptimizationOptions.Options to the
 * options framework. Lookup by name builds its descriptor, and the iterator yields it by calling
 * that lookup, so the two always agree.
 */
package com.oracle.graal.enterprise.policies;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.graalvm.compiler.options.OptionDescriptor;
import org.graalvm.compiler.options.OptionDescriptors;
import org.graalvm.compiler.options.OptionType;

/**
 * Access to option descriptors declared in {@link EnterpriseOptimizationOptions.Options}.
 */
public class EnterpriseOptimizationOptionsOptionDescriptors implements OptionDescriptors {
    /**
     * Returns null for any name other than the one declared option.
     */
    @Override
    public OptionDescriptor get(String value) {
        switch (value) {
            // Built anew on every call, as a Boolean debug option bound to the
            // InvertVectorizableLoops key.
            case "InvertVectorizableLoops": return OptionDescriptor.create(
                            "InvertVectorizableLoops",
                            OptionType.Debug,
                            Boolean.class,
                            "Peel and invert loops even when the loop vectorizer could vectorize them.",
                            EnterpriseOptimizationOptions.Options.class,
                            "InvertVectorizableLoops",
                            EnterpriseOptimizationOptions.Options.InvertVectorizableLoops,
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
                // The bound 1 counts the cases in next; adding an option needs a case in get, a
                // case in next and a larger bound here.
                return i < 1;
            }

            @Override
            public OptionDescriptor next() {
                // i advances before the switch takes its value, so the second call reaches the
                // default and throws.
                switch (i++) {
                    case 0: return get("InvertVectorizableLoops");
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
}

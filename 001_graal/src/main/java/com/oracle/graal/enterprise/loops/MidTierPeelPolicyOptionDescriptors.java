/*
 * Serves the PeelFoldFactor option of MidTierPeelPolicy.Options to the options framework, both by
 * name through get and by iteration. get builds a new Expert, Integer-typed descriptor with empty
 * help text on each call and returns null for any other name; the iterator yields that one
 * descriptor by calling get.
 */
package com.oracle.graal.enterprise.loops;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.graalvm.compiler.options.OptionDescriptor;
import org.graalvm.compiler.options.OptionDescriptors;
import org.graalvm.compiler.options.OptionType;

/**
 * Access to option descriptors declared in {@link MidTierPeelPolicy.Options}.
 */
public class MidTierPeelPolicyOptionDescriptors implements OptionDescriptors {
    public OptionDescriptor get(String value) {
        switch(value) {
            case "PeelFoldFactor": return OptionDescriptor.create(
                            "PeelFoldFactor",
                            OptionType.Expert,
                            Integer.class,
                            "",
                            MidTierPeelPolicy.Options.class,
                            "PeelFoldFactor",
                            MidTierPeelPolicy.Options.PeelFoldFactor,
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
                // i grows on every call, so after the single descriptor hasNext stays false and
                // further calls throw NoSuchElementException.
                switch (i++) {
                    case 0: return get("PeelFoldFactor");
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
}

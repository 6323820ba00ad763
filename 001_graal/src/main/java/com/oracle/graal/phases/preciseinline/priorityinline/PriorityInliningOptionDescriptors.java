/*
 * Registers exactly one option, UsePriorityInlining, under its name. A lookup by name goes through
 * the string switch in get. Iteration also goes through get, with an index that counts up to the
 * single entry, so lookup and iteration always produce descriptors with the same fields.
 */
package com.oracle.graal.phases.preciseinline.priorityinline;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.graalvm.compiler.options.OptionDescriptor;
import org.graalvm.compiler.options.OptionDescriptors;
import org.graalvm.compiler.options.OptionType;

/**
 * Registry of the PriorityInliningPhase.PriorityInliningOptions keys, looked up by option name.
 */
public class PriorityInliningOptionDescriptors implements OptionDescriptors {

    @Override
    public OptionDescriptor get(String value) {
        // The match is exact and case-sensitive, so any other string reaches the null return. A
        // null name throws NullPointerException here, because a switch on a null String does so.
        switch (value) {
            case "UsePriorityInlining":
                return OptionDescriptor.create("UsePriorityInlining", OptionType.Expert, Boolean.class, "Inline by priority over an inlining tree instead of with the default inlining phase.",
                        PriorityInliningPhase.PriorityInliningOptions.class, "UsePriorityInlining", PriorityInliningPhase.PriorityInliningOptions.UsePriorityInlining, false, "");
        }
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {

            int index = 0;

            @Override
            public boolean hasNext() {
                return this.index < 1;
            }

            @Override
            public OptionDescriptor next() {
                // The post-increment returns the descriptor for index 0 and leaves index at 1, so
                // hasNext then reports false. A further call to next skips the switch and throws.
                switch (this.index++) {
                    case 0:
                        return get("UsePriorityInlining");
                }
                throw new NoSuchElementException();
            }
        };
    }
}

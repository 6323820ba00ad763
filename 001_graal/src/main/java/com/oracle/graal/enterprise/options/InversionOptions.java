/*
 * Provides descriptors for three Boolean Debug options, whose values come from static fields of
 * LoopInversionPhase.LoopInversionOptions, and lets callers look them up by name or list them all.
 * Lookup by name goes through the switch in get. The iterator calls get for each fixed name in
 * turn, so both must list the same names.
 */
package com.oracle.graal.enterprise.options;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.graalvm.compiler.options.OptionDescriptor;
import org.graalvm.compiler.options.OptionDescriptors;

public class InversionOptions implements OptionDescriptors {
    @Override
    public OptionDescriptor get(String value) {
        // A null name makes the string switch throw NullPointerException. An unknown name falls
        // through to the null return.
        switch (value) {
            case "HighTierInversion":
                return OptionDescriptor.create("HighTierInversion", org.graalvm.compiler.options.OptionType.Debug, Boolean.class, "", com.oracle.graal.enterprise.options.LoopInversionPhase.LoopInversionOptions.class, "HighTierInversion", com.oracle.graal.enterprise.options.LoopInversionPhase.LoopInversionOptions.HighTierInversion, false, "");
            case "LoopInversion":
                return OptionDescriptor.create("LoopInversion", org.graalvm.compiler.options.OptionType.Debug, Boolean.class, "", com.oracle.graal.enterprise.options.LoopInversionPhase.LoopInversionOptions.class, "LoopInversion", com.oracle.graal.enterprise.options.LoopInversionPhase.LoopInversionOptions.LoopInversion, false, "");
            case "MidTierInversion":
                return OptionDescriptor.create("MidTierInversion", org.graalvm.compiler.options.OptionType.Debug, Boolean.class, "", com.oracle.graal.enterprise.options.LoopInversionPhase.LoopInversionOptions.class, "MidTierInversion", com.oracle.graal.enterprise.options.LoopInversionPhase.LoopInversionOptions.MidTierInversion, false, "");
        }
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator() {
            // Counts the descriptors handed out so far. hasNext stays true while it is below 3.
            int index = 0;

            @Override
            public boolean hasNext() {
                return index < 3 ;
            }

            public OptionDescriptor nextDescriptor() {
                // Post-increment reads the index before advancing it. For example, the first call
                // sees 0, returns HighTierInversion and leaves index at 1. A call past the end
                // still increments it before throwing.
                switch (index++) {
                    case 0: return get("HighTierInversion");
                    case 1: return get("LoopInversion");
                    case 2: return get("MidTierInversion");
                }
                throw new NoSuchElementException();
            }

            @Override
            public Object next() {
                return nextDescriptor();
            }
        };
    }
}

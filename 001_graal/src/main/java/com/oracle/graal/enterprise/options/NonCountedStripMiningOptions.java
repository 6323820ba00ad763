/*
 * Publishes descriptors for seven strip-mining options declared in StripMiningPhase.Options, so
 * that an option framework can look them up by name or list them all. get maps an exact option
 * name to a descriptor built on demand from its name, type, help text, declaring class, field name
 * and option key, and returns null for any other name. The iterator steps a private index from 0
 * to 6 and hands each step to get, so lookup and listing share one definition of each descriptor.
 */
package com.oracle.graal.enterprise.options;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.graalvm.compiler.options.OptionDescriptor;
import org.graalvm.compiler.options.OptionDescriptors;
import org.graalvm.compiler.options.OptionType;

public class NonCountedStripMiningOptions implements OptionDescriptors {

    /**
     * Names must match exactly, including case, because a switch on a String compares with equals.
     * A null name throws NullPointerException before any case is tested.
     */
    @Override
    public OptionDescriptor get(String value) {
        switch (value) {
            // Each case passes the option name twice: once as the descriptor name and once as the
            // name of the matching field in StripMiningPhase.Options. Both must stay in step with
            // that field.
            case "NonCountedStripMiningForceStripAll": return OptionDescriptor.create(
                    "NonCountedStripMiningForceStripAll",
                    OptionType.Expert,
                    Boolean.class,
                    "Force non-counted strip mining for all loops (also counted ones), test flag only.",
                    StripMiningPhase.Options.class,
                    "NonCountedStripMiningForceStripAll",
                    StripMiningPhase.Options.NonCountedStripMiningForceStripAll,
                    false,
                    "");
            case "NonCountedStripMiningIgnoreSmallLoops": return OptionDescriptor.create(
                    "NonCountedStripMiningIgnoreSmallLoops",
                    OptionType.Expert,
                    Boolean.class,
                    "Ignore small loops from strip mining, the iv overhead can cause slowdowns.",
                    StripMiningPhase.Options.class,
                    "NonCountedStripMiningIgnoreSmallLoops",
                    StripMiningPhase.Options.NonCountedStripMiningIgnoreSmallLoops,
                    false,
                    "");
            // This Integer option treats -1 as a special value. Its help text says the loop
            // frequency then sets the inner trip count, and the Maximum and Minimum options below
            // apply only in that case.
            case "NonCountedStripMiningInnerLoopTrips": return OptionDescriptor.create(
                    "NonCountedStripMiningInnerLoopTrips",
                    OptionType.Expert,
                    Integer.class,
                    "The max number of iterations the counted inner loop takes. If -1, the frequency of the loop"
                    + "will be used to derive an inner frequency.",
                    StripMiningPhase.Options.class,
                    "NonCountedStripMiningInnerLoopTrips",
                    StripMiningPhase.Options.NonCountedStripMiningInnerLoopTrips,
                    false,
                    "");
            case "NonCountedStripMiningMaximumInnerLoopTrips": return OptionDescriptor.create(
                    "NonCountedStripMiningMaximumInnerLoopTrips",
                    OptionType.Expert,
                    Integer.class,
                    "If NonCountedStripMiningInnerLoopTrips == -1: Maximum loop trips for strip mined non-counted loops.",
                    StripMiningPhase.Options.class,
                    "NonCountedStripMiningMaximumInnerLoopTrips",
                    StripMiningPhase.Options.NonCountedStripMiningMaximumInnerLoopTrips,
                    false,
                    "");
            case "NonCountedStripMiningMinFrequency": return OptionDescriptor.create(
                    "NonCountedStripMiningMinFrequency",
                    OptionType.Expert,
                    Double.class,
                    "Minimal loop frequency to consider a non-counted loop for strip mining.",
                    StripMiningPhase.Options.class,
                    "NonCountedStripMiningMinFrequency",
                    StripMiningPhase.Options.NonCountedStripMiningMinFrequency,
                    false,
                    "");
            case "NonCountedStripMiningMinimumInnerLoopTrips": return OptionDescriptor.create(
                    "NonCountedStripMiningMinimumInnerLoopTrips",
                    OptionType.Expert,
                    Integer.class,
                    "If NonCountedStripMiningInnerLoopTrips == -1: Minimum loop trips for strip mined non-counted loops.",
                    StripMiningPhase.Options.class,
                    "NonCountedStripMiningMinimumInnerLoopTrips",
                    StripMiningPhase.Options.NonCountedStripMiningMinimumInnerLoopTrips,
                    false,
                    "");
            case "NonCountedStripMiningReuseIVs": return OptionDescriptor.create(
                    "NonCountedStripMiningReuseIVs",
                    OptionType.Expert,
                    Boolean.class,
                    "Try to reuse pre-existing induction variables inside non-counted loops for the strip-mined loop's exit check.",
                    StripMiningPhase.Options.class,
                    "NonCountedStripMiningReuseIVs",
                    StripMiningPhase.Options.NonCountedStripMiningReuseIVs,
                    false,
                    "");
        }
        // Any name that matches no case ends up here. Callers must read null as "not one of these
        // options" rather than as an error.
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // Holds the position of the next descriptor. Each call to iterator() creates a new
            // object with its own counter, so separate passes over the options do not affect each
            // other.
            int index = 0;

            @Override
            public boolean hasNext() {
                // The bound 7 must equal the number of cases in next and in get. Adding an option
                // means updating all three places.
                return index < 7;
            }

            @Override
            public OptionDescriptor next() {
                // Because of the post-increment, the first call reads case 0, returns
                // ForceStripAll and leaves index at 1. After the seventh call index is 7, so
                // hasNext returns false.
                switch (index++) {
                    case 0: return get("NonCountedStripMiningForceStripAll");
                    case 1: return get("NonCountedStripMiningIgnoreSmallLoops");
                    case 2: return get("NonCountedStripMiningInnerLoopTrips");
                    case 3: return get("NonCountedStripMiningMaximumInnerLoopTrips");
                    case 4: return get("NonCountedStripMiningMinFrequency");
                    case 5: return get("NonCountedStripMiningMinimumInnerLoopTrips");
                    case 6: return get("NonCountedStripMiningReuseIVs");
                }
                // Reached once index has passed 6, which signals that no elements are left. The
                // index still grows by one on every such call.
                throw new NoSuchElementException();
            }
        };
    }
}

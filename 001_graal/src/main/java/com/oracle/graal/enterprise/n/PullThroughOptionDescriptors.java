/*
 * Maps each of seven option names of PhiPullThroughPhase.Options to an OptionDescriptor that ties
 * the name to its OptionKey, value type, help text and the Debug category. Lookup by name goes
 * through get, and the iterator walks the same seven names by index, calling get for each, so each
 * descriptor is built on demand by OptionDescriptor.create instead of being kept in a table. The
 * names in get, the index cases in the iterator and the bound in hasNext have to be kept in step
 * when an option is added or removed.
 */
package com.oracle.graal.enterprise.n;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.graalvm.compiler.options.OptionDescriptor;
import org.graalvm.compiler.options.OptionDescriptors;
import org.graalvm.compiler.options.OptionType;

public class PullThroughOptionDescriptors implements OptionDescriptors {
    @SuppressWarnings("all")
    public OptionDescriptor get(String value) {
        // A switch on a String compares with equals, so the name must match exactly, including
        // case; a null name throws NullPointerException before any case is tried.
        switch (value) {
            case "CostNewLiveVariable":
                // Declared with Integer.class, which has to agree with the value type of the
                // CostNewLiveVariable key it points to; the field name argument is the same string
                // as the option name.
                return OptionDescriptor.create(
                    "CostNewLiveVariable",
                    OptionType.Debug,
                    Integer.class,
                    "PullThroughPhiOptimization: Abstract cost for the creation of a new live value: new values can have a negative" +
        "impact on register allocation, therefore we penalize it.",
                    PhiPullThroughPhase.Options.class,
                    "CostNewLiveVariable",
                    PhiPullThroughPhase.Options.CostNewLiveVariable,
                    false,
                    "");
            // Unlike the integer cost option above, this factor is declared as a Double.
            case "CostReductionFactor":
                return OptionDescriptor.create(
                    "CostReductionFactor",
                    OptionType.Debug,
                    Double.class,
                    "PullThroughPhiOptimization: Cost/Benefit heuristic for EE floating node duplication: reduce cost by a constant factor when comparing with relative benefit.",
                    PhiPullThroughPhase.Options.class,
                    "CostReductionFactor",
                    PhiPullThroughPhase.Options.CostReductionFactor,
                    false,
                    "");
            case "MaximumTransitiveEnabledPullFactor":
                return OptionDescriptor.create(
                    "MaximumTransitiveEnabledPullFactor",
                    OptionType.Debug,
                    Integer.class,
                    "PullThroughPhiOptimization: Maximum number of algorithm iterations per optimization invocation.",
                    PhiPullThroughPhase.Options.class,
                    "MaximumTransitiveEnabledPullFactor",
                    PhiPullThroughPhase.Options.MaximumTransitiveEnabledPullFactor,
                    false,
                    "");
            case "MinBlockFrequencyPull":
                return OptionDescriptor.create(
                    "MinBlockFrequencyPull",
                    OptionType.Debug,
                    Double.class,
                    "PullThroughPhiOptimization: Ignore low frequency branches during duplication.",
                    PhiPullThroughPhase.Options.class,
                    "MinBlockFrequencyPull",
                    PhiPullThroughPhase.Options.MinBlockFrequencyPull,
                    false,
                    "");
            case "PullThroughPhiCodeSizeIncrease":
                return OptionDescriptor.create(
                    "PullThroughPhiCodeSizeIncrease",
                    OptionType.Debug,
                    Double.class,
                    "PullThroughPhiOptimization: Percentage in node cost graph size for the floating node duplication budget. Computed relative to the method's graph size.",
                    PhiPullThroughPhase.Options.class,
                    "PullThroughPhiCodeSizeIncrease",
                    PhiPullThroughPhase.Options.PullThroughPhiCodeSizeIncrease,
                    false,
                    "");
            // The last two entries are Boolean switches that turn pull variants on or off instead
            // of tuning a number.
            case "TryExplodeOverPhis":
                return OptionDescriptor.create(
                    "TryExplodeOverPhis",
                    OptionType.Debug,
                    Boolean.class,
                    "PullThroughPhiOptimization: Enable floating node duplication over multiple phi nodes at once.",
                    PhiPullThroughPhase.Options.class,
                    "TryExplodeOverPhis",
                    PhiPullThroughPhase.Options.TryExplodeOverPhis,
                    false,
                    "");
            case "TryPhiPhiPulls":
                return OptionDescriptor.create(
                    "TryPhiPhiPulls",
                    OptionType.Debug,
                    Boolean.class,
                    "PullThroughPhiOptimization: Enable floating node duplication over phis where the target node has different phis as input.",
                    PhiPullThroughPhase.Options.class,
                    "TryPhiPhiPulls",
                    PhiPullThroughPhase.Options.TryPhiPhiPulls,
                    false,
                    "");
        }
        // Any name not listed above, such as a misspelled one or one with other casing, yields
        // null instead of an exception, so callers must check the result.
        return null;
    }

    public Iterator<OptionDescriptor> iterator() {
        // Each call to iterator creates a new object with its own cursor, so every iteration
        // starts again at the first descriptor and separate iterators do not affect each other.
        return new Iterator() {
            int index = 0;

            @Override
            public boolean hasNext() {
                // The bound 7 equals the number of cases below; once index reaches 7 hasNext
                // returns false, and a further call to next throws NoSuchElementException from the
                // default case.
                return index < 7;
            }

            public OptionDescriptor nextDescriptor() {
                // The post-increment hands the current index to the switch and moves the cursor
                // on, so index 0 yields CostNewLiveVariable and leaves index at 1; the order
                // matches the order of cases in get.
                switch (index++) {
                    case 0:
                        return PullThroughOptionDescriptors.this.get("CostNewLiveVariable");
                    case 1:
                        return PullThroughOptionDescriptors.this.get("CostReductionFactor");
                    case 2:
                        return PullThroughOptionDescriptors.this.get("MaximumTransitiveEnabledPullFactor");
                    case 3:
                        return PullThroughOptionDescriptors.this.get("MinBlockFrequencyPull");
                    case 4:
                        return PullThroughOptionDescriptors.this.get("PullThroughPhiCodeSizeIncrease");
                    case 5:
                        return PullThroughOptionDescriptors.this.get("TryExplodeOverPhis");
                    case 6:
                        return PullThroughOptionDescriptors.this.get("TryPhiPhiPulls");
                    default:
                        throw new NoSuchElementException();
                }
            }

            // Only forwards to nextDescriptor, which holds the switch.
            public Object next() {
                return nextDescriptor();
            }
        };
    }
}

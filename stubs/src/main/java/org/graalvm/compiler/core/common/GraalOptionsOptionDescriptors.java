/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.common;

import java.util.Iterator;
import java.util.stream.Stream;

import org.graalvm.compiler.options.OptionDescriptor;
import org.graalvm.compiler.options.OptionDescriptors;
import org.graalvm.compiler.options.OptionKey;
import org.graalvm.compiler.options.OptionType;

/** Access to the options of {@link GraalOptions} that the project's tiers and policies read. */
public class GraalOptionsOptionDescriptors implements OptionDescriptors {
    private static final String[] NAMES = {"ImmutableCode", "OptReadElimination", "PartialUnroll", "ConditionalElimination", "LoopPeeling", "LoopUnswitch", "FullUnroll",
                    "PartialEscapeAnalysis", "MaximumDesiredSize", "StressTestEarlyReads"};

    /** Returns null for any name other than the declared options. */
    @Override
    public OptionDescriptor get(String value) {
        switch (value) {
            case "ImmutableCode": return create(value, Boolean.class, "Compile code that holds nothing bound to this VM instance.", GraalOptions.ImmutableCode);
            case "OptReadElimination": return create(value, Boolean.class, "Eliminate redundant reads in the high tier.", GraalOptions.OptReadElimination);
            case "PartialUnroll": return create(value, Boolean.class, "Unroll counted loops partially.", GraalOptions.PartialUnroll);
            case "ConditionalElimination": return create(value, Boolean.class, "Eliminate conditions that dominating conditions decide.", GraalOptions.ConditionalElimination);
            case "LoopPeeling": return create(value, Boolean.class, "Peel the first iteration off loops.", GraalOptions.LoopPeeling);
            case "LoopUnswitch": return create(value, Boolean.class, "Move loop-invariant conditions out of loops.", GraalOptions.LoopUnswitch);
            case "FullUnroll": return create(value, Boolean.class, "Unroll counted loops with few iterations fully.", GraalOptions.FullUnroll);
            case "PartialEscapeAnalysis": return create(value, Boolean.class, "Remove allocations that do not escape, on the paths where they do not.", GraalOptions.PartialEscapeAnalysis);
            case "MaximumDesiredSize": return create(value, Integer.class, "Graph size in nodes that loop transformations may not reach.", GraalOptions.MaximumDesiredSize);
            case "StressTestEarlyReads": return create(value, Boolean.class, "Schedule reads early to stress the read scheduling.", GraalOptions.StressTestEarlyReads);
            default: return null;
        }
    }

    private static OptionDescriptor create(String name, Class<?> type, String help, OptionKey<?> key) {
        // Every option gets OptionType.Debug here, whereas Graal's generated descriptors give each
        // option the type it declares.
        return OptionDescriptor.create(name, OptionType.Debug, type, help, GraalOptions.class, name, key);
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return Stream.of(NAMES).map(this::get).iterator();
    }
}

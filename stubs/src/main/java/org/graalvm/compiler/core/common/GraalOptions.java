/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.common;

import org.graalvm.compiler.options.OptionKey;

/** The host's general compiler options that the project reads. */
public final class GraalOptions {
    public static final OptionKey<Boolean> ImmutableCode = new OptionKey<>(false);
    public static final OptionKey<Boolean> OptReadElimination = new OptionKey<>(true);
    public static final OptionKey<Boolean> PartialUnroll = new OptionKey<>(true);
    public static final OptionKey<Boolean> ConditionalElimination = new OptionKey<>(true);
    public static final OptionKey<Boolean> LoopPeeling = new OptionKey<>(true);
    public static final OptionKey<Boolean> LoopUnswitch = new OptionKey<>(true);
    public static final OptionKey<Boolean> FullUnroll = new OptionKey<>(true);
    public static final OptionKey<Boolean> PartialEscapeAnalysis = new OptionKey<>(true);
    public static final OptionKey<Integer> MaximumDesiredSize = new OptionKey<>(20000);
    public static final OptionKey<Boolean> StressTestEarlyReads = new OptionKey<>(false);

    private GraalOptions() {
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.tiers;

import org.graalvm.compiler.core.phases.HighTier;
import org.graalvm.compiler.core.phases.LowTier;
import org.graalvm.compiler.core.phases.MidTier;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.PhaseSuite;

/** Which tiers a compilation runs; the host's own configuration runs the host's tiers. */
public class CompilerConfiguration {
    /**
     * In Graal, CompilerConfiguration is an interface that also declares the LIR stages, while
     * this class simply returns the default tiers.
     */
    public PhaseSuite<HighTierContext> createHighTier(OptionValues options) {
        return new HighTier(options);
    }

    public PhaseSuite<MidTierContext> createMidTier(OptionValues options) {
        return new MidTier(options);
    }

    public PhaseSuite<LowTierContext> createLowTier(OptionValues options) {
        return new LowTier(options);
    }
}

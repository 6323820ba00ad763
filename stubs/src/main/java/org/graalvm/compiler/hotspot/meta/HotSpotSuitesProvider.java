/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.hotspot.meta;

import org.graalvm.compiler.hotspot.GraalHotSpotVMConfig;
import org.graalvm.compiler.hotspot.HotSpotGraalRuntimeProvider;
import org.graalvm.compiler.java.GraphBuilderPhase;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.PhaseSuite;
import org.graalvm.compiler.phases.tiers.HighTierContext;
import org.graalvm.compiler.phases.tiers.Suites;
import org.graalvm.compiler.phases.tiers.SuitesCreator;

/**
 * Hands out the suites of a HotSpot backend, by default those of its suites creator, and the graph
 * builder suite of its compilations.
 */
public class HotSpotSuitesProvider {
    protected final SuitesCreator defaultSuitesCreator;
    private final PhaseSuite<HighTierContext> defaultGraphBuilderSuite = new PhaseSuite<>();

    public HotSpotSuitesProvider(SuitesCreator defaultSuitesCreator, GraalHotSpotVMConfig config, HotSpotGraalRuntimeProvider runtime) {
        this.defaultSuitesCreator = defaultSuitesCreator;
        defaultGraphBuilderSuite.appendPhase(new GraphBuilderPhase());
    }

    /** The graph builder suite that compilations hand to phases asking for a callee's graph. */
    public PhaseSuite<HighTierContext> getDefaultGraphBuilderSuite() {
        return defaultGraphBuilderSuite;
    }

    /** New suites for a compilation with the options. */
    public Suites createSuites(OptionValues options) {
        // Only the creator's suites here; the host adds HotSpot phases on top, such as those for
        // immutable code.
        return defaultSuitesCreator.createSuites(options);
    }
}

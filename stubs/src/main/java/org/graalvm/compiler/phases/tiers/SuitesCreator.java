/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.tiers;

import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import org.graalvm.compiler.options.OptionValues;

/**
 * Creates the suites of a compilation from the tiers of a compiler configuration. The graph-builder
 * plugins are those the host would parse bytecode with; the stand-in parses none.
 */
public class SuitesCreator {
    protected final CompilerConfiguration compilerConfiguration;

    /**
     * The plugins are ignored here, whereas Graal builds its default graph-builder suite from
     * them.
     */
    public SuitesCreator(CompilerConfiguration compilerConfiguration, GraphBuilderConfiguration.Plugins plugins) {
        this.compilerConfiguration = compilerConfiguration;
    }

    public Suites createSuites(OptionValues options) {
        return new Suites(compilerConfiguration.createHighTier(options), compilerConfiguration.createMidTier(options), compilerConfiguration.createLowTier(options));
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.hotspot.meta;

import org.graalvm.compiler.api.replacements.SnippetReflectionProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import org.graalvm.compiler.phases.util.Providers;

/** The providers of the HotSpot backends: the common ones, the suites and the graph-builder plugins. */
public class HotSpotProviders extends Providers {
    private final HotSpotSuitesProvider suites;
    private final SnippetReflectionProvider snippetReflection;
    private final GraphBuilderConfiguration.Plugins graphBuilderPlugins;

    public HotSpotProviders(Providers copyFrom) {
        this(copyFrom, null, null, null);
    }

    public HotSpotProviders(Providers providers, HotSpotSuitesProvider suites, SnippetReflectionProvider snippetReflection, GraphBuilderConfiguration.Plugins graphBuilderPlugins) {
        super(providers);
        this.suites = suites;
        this.snippetReflection = snippetReflection;
        this.graphBuilderPlugins = graphBuilderPlugins;
    }

    public HotSpotSuitesProvider getSuites() {
        return suites;
    }

    public SnippetReflectionProvider getSnippetReflection() {
        return snippetReflection;
    }

    public GraphBuilderConfiguration.Plugins getGraphBuilderPlugins() {
        return graphBuilderPlugins;
    }
}

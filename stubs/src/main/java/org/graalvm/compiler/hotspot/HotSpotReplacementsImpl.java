/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.hotspot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.graalvm.compiler.api.replacements.SnippetTemplateCache;
import org.graalvm.compiler.graph.NodeSourcePosition;
import org.graalvm.compiler.nodes.Invoke;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.spi.Replacements;
import org.graalvm.compiler.options.OptionValues;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * The replacements of a HotSpot backend: the snippet templates its lowerer registers. The stand-in
 * parses no method: the graph of a method is the one registered for it, and there is none else.
 */
public class HotSpotReplacementsImpl implements Replacements {
    private final List<SnippetTemplateCache> snippetTemplateCaches = new ArrayList<>();
    private final Map<ResolvedJavaMethod, StructuredGraph> graphs = new HashMap<>();

    /** Registers the graph that stands for its method's bytecode. */
    public HotSpotReplacementsImpl registerGraph(StructuredGraph graph) {
        graphs.put(graph.method(), graph);
        return this;
    }

    @Override
    public StructuredGraph getInlineSubstitution(ResolvedJavaMethod method, int invokeBci, Invoke.InlineControl inlineControl, boolean trackNodeSourcePosition, NodeSourcePosition replaceePosition,
                    StructuredGraph.AllowAssumptions allowAssumptions, OptionValues options) {
        // Every argument but method is ignored here; the host uses them to build the substitution
        // graph it returns.
        return graphs.get(method);
    }

    @Override
    public void registerSnippetTemplateCache(SnippetTemplateCache snippetTemplates) {
        snippetTemplateCaches.add(snippetTemplates);
    }

    @Override
    public <T extends SnippetTemplateCache> T getSnippetTemplateCache(Class<T> templatesClass) {
        for (SnippetTemplateCache cache : snippetTemplateCaches) {
            if (templatesClass.isInstance(cache)) {
                return templatesClass.cast(cache);
            }
        }
        return null;
    }
}

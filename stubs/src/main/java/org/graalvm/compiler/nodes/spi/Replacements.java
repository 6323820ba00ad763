/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.spi;

import org.graalvm.compiler.api.replacements.SnippetTemplateCache;
import org.graalvm.compiler.graph.NodeSourcePosition;
import org.graalvm.compiler.nodes.Invoke;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.options.OptionValues;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/** Where the compiler finds the graphs that stand in for methods. */
public interface Replacements {
    /** The graph to inline in place of a call to the method, or null to inline its own code. */
    StructuredGraph getInlineSubstitution(ResolvedJavaMethod method, int invokeBci, Invoke.InlineControl inlineControl, boolean trackNodeSourcePosition, NodeSourcePosition replaceePosition,
                    StructuredGraph.AllowAssumptions allowAssumptions, OptionValues options);

    /** Keeps the templates, to be found again by their class. */
    void registerSnippetTemplateCache(SnippetTemplateCache snippetTemplates);

    /** The templates registered of the class, or null. */
    <T extends SnippetTemplateCache> T getSnippetTemplateCache(Class<T> templatesClass);
}

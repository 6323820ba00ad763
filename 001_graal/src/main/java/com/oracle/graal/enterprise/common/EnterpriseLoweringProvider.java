/*
 * Routes the lowering of the enterprise backends. Memory marker nodes go to the BouncyCastle
 * snippet templates, string concatenation nodes go to StringConcatLowering, and everything else
 * goes to the wrapped default HotSpot lowerer. initialize must run before any lowering because it
 * registers the snippet caches that lower looks up. The same object hands the vectorizer its cost
 * model and reports the default provider's target.
 */
package com.oracle.graal.enterprise.common;

import com.oracle.graal.enterprise.loops.TargetContext;
import com.oracle.graal.enterprise.stringopt.StringConcatLowering;
import com.oracle.graal.enterprise.vectorcore.VectorCostModel;
import com.oracle.graal.enterprise.vectorcore.VectorizingLoweringProvider;
import com.oracle.graal.vector.replacements.BouncyCastleSnippets;
import com.oracle.graal.vector.replacements.MemoryKillNodes;
import com.oracle.graal.vector.replacements.VectorSnippets;

import jdk.vm.ci.code.TargetDescription;

import org.graalvm.compiler.debug.DebugHandlersFactory;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.hotspot.GraalHotSpotVMConfig;
import org.graalvm.compiler.hotspot.HotSpotGraalRuntimeProvider;
import org.graalvm.compiler.hotspot.meta.DefaultHotSpotLoweringProvider;
import org.graalvm.compiler.hotspot.meta.HotSpotLoweringProvider;
import org.graalvm.compiler.hotspot.meta.HotSpotProviders;
import org.graalvm.compiler.nodes.spi.LoweringTool;
import org.graalvm.compiler.options.OptionValues;

/**
 * The lowerer of the enterprise backends. It lowers the AES kill nodes through their snippets and
 * the string builder optimization's nodes into runtime calls, and wraps the host's default lowerer,
 * to which it hands every other node and every question. It gives the vectorizing phases the cost
 * model of the target and the lowering code the target itself.
 */
public class EnterpriseLoweringProvider implements HotSpotLoweringProvider, VectorizingLoweringProvider, TargetContext {
    /**
     * Receives every node that neither enterprise lowering claims, and is also the source of the
     * target.
     */
    private final DefaultHotSpotLoweringProvider defaultProvider;
    /**
     * Handed out unchanged to the vectorizing phases.
     */
    private final VectorCostModel costModel;

    public EnterpriseLoweringProvider(DefaultHotSpotLoweringProvider defaultProvider, VectorCostModel costModel, HotSpotGraalRuntimeProvider runtime) {
        this.defaultProvider = defaultProvider;
        this.costModel = costModel;
    }

    @Override
    public void initialize(OptionValues options, Iterable<DebugHandlersFactory> factories, HotSpotProviders providers, GraalHotSpotVMConfig config) {
        // Runs first, so the default lowerer is set up before the template caches are registered
        // beside it.
        defaultProvider.initialize(options, factories, providers, config);
        // Allocation vectorization finds the templates of the vector intrinsics here.
        providers.getReplacements().registerSnippetTemplateCache(new VectorSnippets.Templates(options, factories, providers, providers.getSnippetReflection(), getTarget()));
        // lower fetches this cache by its class, so it must be registered before any marker node
        // is lowered.
        providers.getReplacements().registerSnippetTemplateCache(new BouncyCastleSnippets.BouncyCastleTemplates(options, factories, providers, providers.getSnippetReflection(), getTarget()));
    }

    @Override
    public void lower(Node n, LoweringTool tool) {
        if (n instanceof MemoryKillNodes.MemoryNodeMarker) {
            // Marker nodes never reach StringConcatLowering or the default lowerer.
            tool.getReplacements().getSnippetTemplateCache(BouncyCastleSnippets.BouncyCastleTemplates.class).lower((MemoryKillNodes.MemoryNodeMarker) n);
        } else if (!StringConcatLowering.lower(n, tool)) {
            // Reached only when StringConcatLowering.lower returns false, meaning it did not
            // handle the node.
            defaultProvider.lower(n, tool);
        }
    }

    @Override
    public VectorCostModel getCostModel() {
        return costModel;
    }

    @Override
    public TargetDescription getTarget() {
        // The target comes from the default provider, so the templates built in initialize and the
        // default lowerer share it.
        return defaultProvider.getTarget();
    }
}

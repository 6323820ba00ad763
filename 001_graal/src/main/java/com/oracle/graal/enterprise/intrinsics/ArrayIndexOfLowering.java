/*
 * Lowers three array-search and region-compare node types through snippet templates when the AMD64
 * target has AVX, and otherwise reports that it did nothing. Implementers get a single default
 * method that a lowering provider can try first, using its own lowering whenever false comes back.
 */
package com.oracle.graal.enterprise.intrinsics;

import jdk.vm.ci.amd64.AMD64;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.spi.LoweringTool;
import org.graalvm.compiler.replacements.ArrayIndexOfDispatchNode;
import org.graalvm.compiler.replacements.amd64.AMD64ArrayIndexOfWithMaskNode;
import org.graalvm.compiler.replacements.amd64.AMD64ArrayRegionEqualsWithMaskNode;

import com.oracle.graal.enterprise.loops.TargetContext;

public interface ArrayIndexOfLowering {
    default boolean lowerVectorNode(Node n, LoweringTool tool, TargetContext targetContext) {
        // The target architecture is cast to AMD64 without a check, so this must only run for
        // AMD64 targets; without AVX every node is declined.
        if (!((AMD64)targetContext.getTarget().arch).getFeatures().contains(AMD64.CPUFeature.AVX)) {
            return false;
        }

        if (n instanceof ArrayIndexOfDispatchNode) {
            // All three branches fetch the same snippet template cache from the replacements and
            // differ only in which lowering entry point receives the node.
            ArrayIndexOfSnippets.ArrayIndexOfTemplateCache
                    templateCache =
                    (ArrayIndexOfSnippets.ArrayIndexOfTemplateCache) tool.getReplacements()
                            .getSnippetTemplateCache(ArrayIndexOfSnippets.ArrayIndexOfTemplateCache.class);
            templateCache.lowerIndexOf((ArrayIndexOfDispatchNode) n, targetContext.getTarget().arch);
            return true;
        }

        if (n instanceof AMD64ArrayIndexOfWithMaskNode) {
            ArrayIndexOfSnippets.ArrayIndexOfTemplateCache
                    templateCache =
                    (ArrayIndexOfSnippets.ArrayIndexOfTemplateCache) tool.getReplacements()
                            .getSnippetTemplateCache(ArrayIndexOfSnippets.ArrayIndexOfTemplateCache.class);
            templateCache.lowerIndexOfWithMask((AMD64ArrayIndexOfWithMaskNode) n, targetContext.getTarget().arch);
            return true;
        }

        if (n instanceof AMD64ArrayRegionEqualsWithMaskNode) {
            ArrayIndexOfSnippets.ArrayIndexOfTemplateCache
                    templateCache =
                    (ArrayIndexOfSnippets.ArrayIndexOfTemplateCache) tool.getReplacements()
                            .getSnippetTemplateCache(ArrayIndexOfSnippets.ArrayIndexOfTemplateCache.class);
            templateCache.lowerRegionEqualsWithMask((AMD64ArrayRegionEqualsWithMaskNode) n, targetContext.getTarget().arch);
            return true;
        }

        // Any other node type is left for the caller to lower.
        return false;
    }
}

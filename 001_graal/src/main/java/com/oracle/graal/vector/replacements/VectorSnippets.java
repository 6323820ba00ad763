/*
 * Pairs a snippet that does the masked copy one element at a time with the templates that swap a
 * VectorIntrinsicNode for that snippet. lower binds the node's four inputs to the snippet's
 * parameters and instantiates the template in the node's place. The node's usages then read the
 * array the snippet returns.
 */
package com.oracle.graal.vector.replacements;

import jdk.vm.ci.code.TargetDescription;

import org.graalvm.compiler.api.replacements.Snippet;
import org.graalvm.compiler.api.replacements.SnippetReflectionProvider;
import org.graalvm.compiler.debug.DebugHandlersFactory;
import org.graalvm.compiler.nodes.spi.LoweringTool;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.util.Providers;
import org.graalvm.compiler.replacements.SnippetTemplate;
import org.graalvm.compiler.replacements.Snippets;

/**
 * The snippet that {@link VectorIntrinsicNode} is lowered into, plus the templates that lower it.
 */
public class VectorSnippets implements Snippets {
    /**
     * Copies the element at {@code offset + lane} for each lane set in the bit mask and returns
     * the destination array.
     */
    @Snippet
    public static Object maskedCopy(long mask, Object destArray, Object srcArray, long offset) {
        // All 64 bits of the mask are tested, with lane 0 as the lowest bit. For example, mask
        // 0b101 with offset 10 copies elements 10 and 12, and every other element of the
        // destination is left as it was.
        for (int lane = 0; lane < Long.SIZE; lane++) {
            if ((mask & (1L << lane)) != 0) {
                // Each call copies one element at the same index in both arrays. The cast keeps
                // only the low 32 bits of offset. System.arraycopy throws on null arrays,
                // mismatched component types or an index out of range.
                System.arraycopy(srcArray, (int) offset + lane, destArray, (int) offset + lane, 1);
            }
        }
        return destArray;
    }

    public static class Templates extends SnippetTemplate.AbstractTemplates {
        /**
         * The snippet is found by the method name string, so renaming maskedCopy needs this
         * literal changed too.
         */
        private final SnippetTemplate.SnippetInfo maskedCopySnippet = snippet(VectorSnippets.class, "maskedCopy");

        public Templates(OptionValues options, Iterable<DebugHandlersFactory> factories, Providers providers, SnippetReflectionProvider snippetReflection, TargetDescription target) {
            super(options, factories, providers, snippetReflection, target);
        }

        /**
         * Replaces the node with the snippet's body bound to the node's inputs; its usages take the
         * destination array the snippet returns.
         */
        public void lower(VectorIntrinsicNode node) {
            // The arguments are added in the order of maskedCopy's parameters, each under its
            // parameter name. The node's kind is not passed.
            SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(maskedCopySnippet, node.graph().getGuardsStage(), LoweringTool.StandardLoweringStage.MID_TIER);
            args.add("mask", node.mask);
            args.add("destArray", node.destArray);
            args.add("srcArray", node.srcArray);
            args.add("offset", node.offset);
            template(node, args).instantiate(providers.getMetaAccess(), node, SnippetTemplate.DEFAULT_REPLACER, args);
        }
    }
}

/*
 * Provides plain Java loops that replace the array search and masked region-compare nodes during
 * lowering. The template cache picks the byte or char variant by the node's array kind, fills the
 * snippet parameters from the node's inputs and splices the instantiated snippet graph in place of
 * the node. Each search scans from fromIndex up to length and returns the first matching index or
 * -1. The masked variants OR a mask into the array element before comparing.
 */
package com.oracle.graal.enterprise.intrinsics;

import jdk.vm.ci.code.Architecture;
import jdk.vm.ci.code.TargetDescription;
import jdk.vm.ci.meta.JavaKind;

import org.graalvm.compiler.api.replacements.Snippet;
import org.graalvm.compiler.api.replacements.SnippetReflectionProvider;
import org.graalvm.compiler.debug.DebugHandlersFactory;
import org.graalvm.compiler.hotspot.meta.HotSpotProviders;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.spi.LoweringTool;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.replacements.ArrayIndexOfDispatchNode;
import org.graalvm.compiler.replacements.SnippetTemplate;
import org.graalvm.compiler.replacements.Snippets;
import org.graalvm.compiler.replacements.amd64.AMD64ArrayIndexOfWithMaskNode;
import org.graalvm.compiler.replacements.amd64.AMD64ArrayRegionEqualsWithMaskNode;

/**
 * The snippets that the array search nodes are lowered into on AMD64, for byte and char arrays,
 * plus the templates that lower them.
 */
public class ArrayIndexOfSnippets implements Snippets {

    /**
     * Returns the first index in [fromIndex, length) that holds the value; a fromIndex at or past
     * length yields -1 without reading the array.
     */
    @Snippet
    public static int indexOfByte(byte[] array, int length, int fromIndex, int searchValue) {
        for (int i = fromIndex; i < length; i++) {
            // searchValue arrives as an int and is cast to byte first, so only its low eight bits
            // take part in the comparison; the char variant below keeps the low sixteen.
            if (array[i] == (byte) searchValue) {
                return i;
            }
        }
        return -1;
    }

    @Snippet
    public static int indexOfChar(char[] array, int length, int fromIndex, int searchValue) {
        for (int i = fromIndex; i < length; i++) {
            if (array[i] == (char) searchValue) {
                return i;
            }
        }
        return -1;
    }

    @Snippet
    public static int indexOfByteWithMask(byte[] array, int length, int fromIndex, int searchValue, int mask) {
        for (int i = fromIndex; i < length; i++) {
            // The mask is ORed into the element before the cast, so several element values can
            // match one search value: with mask 0x20 and searchValue 0x61, both 0x41 and 0x61
            // match.
            if ((byte) (array[i] | mask) == (byte) searchValue) {
                return i;
            }
        }
        return -1;
    }

    @Snippet
    public static int indexOfCharWithMask(char[] array, int length, int fromIndex, int searchValue, int mask) {
        for (int i = fromIndex; i < length; i++) {
            if ((char) (array[i] | mask) == (char) searchValue) {
                return i;
            }
        }
        return -1;
    }

    @Snippet
    public static boolean regionEqualsByteWithMask(byte[] arrayA, int fromIndexA, byte[] arrayB, int fromIndexB, byte[] mask, int length) {
        for (int i = 0; i < length; i++) {
            // Only arrayA is masked, and mask is indexed from 0 like i while both arrays start at
            // their own offsets; every one of the length elements must match for true, and a
            // length of 0 gives true.
            if ((byte) (arrayA[fromIndexA + i] | mask[i]) != arrayB[fromIndexB + i]) {
                return false;
            }
        }
        return true;
    }

    @Snippet
    public static boolean regionEqualsCharWithMask(char[] arrayA, int fromIndexA, char[] arrayB, int fromIndexB, char[] mask, int length) {
        for (int i = 0; i < length; i++) {
            if ((char) (arrayA[fromIndexA + i] | mask[i]) != arrayB[fromIndexB + i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Holds one SnippetInfo per snippet, looked up by method name, so these strings must match the
     * snippet method names exactly.
     */
    public static class ArrayIndexOfTemplateCache extends SnippetTemplate.AbstractTemplates {
        private final SnippetTemplate.SnippetInfo indexOfByte = snippet(ArrayIndexOfSnippets.class, "indexOfByte");
        private final SnippetTemplate.SnippetInfo indexOfChar = snippet(ArrayIndexOfSnippets.class, "indexOfChar");
        private final SnippetTemplate.SnippetInfo indexOfByteWithMask = snippet(ArrayIndexOfSnippets.class, "indexOfByteWithMask");
        private final SnippetTemplate.SnippetInfo indexOfCharWithMask = snippet(ArrayIndexOfSnippets.class, "indexOfCharWithMask");
        private final SnippetTemplate.SnippetInfo regionEqualsByteWithMask = snippet(ArrayIndexOfSnippets.class, "regionEqualsByteWithMask");
        private final SnippetTemplate.SnippetInfo regionEqualsCharWithMask = snippet(ArrayIndexOfSnippets.class, "regionEqualsCharWithMask");

        public ArrayIndexOfTemplateCache(OptionValues options, Iterable<DebugHandlersFactory> factories, HotSpotProviders providers, SnippetReflectionProvider snippetReflection,
                        TargetDescription target, int maxVectorSize) {
            // The snippets search element by element, so they need no vector size.
            super(options, factories, providers, snippetReflection, target);
        }

        /** A char array is searched by the char snippet, any other by the byte snippet. */
        private static SnippetTemplate.SnippetInfo byKind(JavaKind arrayKind, SnippetTemplate.SnippetInfo bytes, SnippetTemplate.SnippetInfo chars) {
            return arrayKind == JavaKind.Char ? chars : bytes;
        }

        private SnippetTemplate.Arguments arguments(SnippetTemplate.SnippetInfo snippet, FixedNode node) {
            // All lowerings here run at the mid-tier stage and take the guards stage of the node's
            // own graph.
            return new SnippetTemplate.Arguments(snippet, node.graph().getGuardsStage(), LoweringTool.StandardLoweringStage.MID_TIER);
        }

        private void instantiate(FixedNode node, SnippetTemplate.Arguments args) {
            // Fetches the template for these arguments and replaces the node with the template's
            // graph through the default replacer.
            template(node, args).instantiate(providers.getMetaAccess(), node, SnippetTemplate.DEFAULT_REPLACER, args);
        }

        public void lowerIndexOf(ArrayIndexOfDispatchNode node, Architecture arch) {
            // The names given to add must equal the snippet's parameter names; the search value is
            // passed as the node's value and narrowed inside the snippet.
            SnippetTemplate.Arguments args = arguments(byKind(node.getArrayKind(), indexOfByte, indexOfChar), node);
            args.add("array", node.getArray());
            args.add("length", node.getLength());
            args.add("fromIndex", node.getFromIndex());
            args.add("searchValue", node.getSearchValue());
            instantiate(node, args);
        }

        public void lowerIndexOfWithMask(AMD64ArrayIndexOfWithMaskNode node, Architecture arch) {
            // Both masked search snippets take the same five parameters, so one argument list
            // serves either array kind.
            SnippetTemplate.Arguments args = arguments(byKind(node.getArrayKind(), indexOfByteWithMask, indexOfCharWithMask), node);
            args.add("array", node.getArray());
            args.add("length", node.getLength());
            args.add("fromIndex", node.getFromIndex());
            args.add("searchValue", node.getSearchValue());
            args.add("mask", node.getMask());
            instantiate(node, args);
        }

        public void lowerRegionEqualsWithMask(AMD64ArrayRegionEqualsWithMaskNode node, Architecture arch) {
            // The region comparison yields a boolean, not an index, and its mask is an array
            // applied element by element to arrayA only.
            SnippetTemplate.Arguments args = arguments(byKind(node.getArrayKind(), regionEqualsByteWithMask, regionEqualsCharWithMask), node);
            args.add("arrayA", node.getArrayA());
            args.add("fromIndexA", node.getFromIndexA());
            args.add("arrayB", node.getArrayB());
            args.add("fromIndexB", node.getFromIndexB());
            args.add("mask", node.getMask());
            args.add("length", node.getLength());
            instantiate(node, args);
        }
    }
}

/*
 * Replaces four kinds of memory-kill marker nodes with inlined snippet graphs that run a
 * round-keyed block cipher on a byte vector. The two "168" snippets load the state from an object
 * at a field offset and store the result back into that same object. The two "169" snippets read
 * the state from one raw address and write it to another. Encryption and decryption share the same
 * three-phase round structure but walk the round keys in opposite directions. The byte-vector
 * operations are declared native, so the snippets only call them. The nested template class picks
 * the snippet that matches the node's type and binds the node's inputs to the snippet parameters.
 */
package com.oracle.graal.vector.replacements;

import com.oracle.graal.vector.nodes.type.Vector;

import jdk.vm.ci.code.TargetDescription;

import org.graalvm.compiler.api.directives.GraalDirectives;
import org.graalvm.compiler.api.replacements.Snippet;
import org.graalvm.compiler.api.replacements.SnippetReflectionProvider;
import org.graalvm.compiler.debug.DebugHandlersFactory;
import org.graalvm.compiler.nodes.spi.LoweringTool;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.util.Providers;
import org.graalvm.compiler.replacements.SnippetTemplate;
import org.graalvm.compiler.replacements.Snippets;

public class BouncyCastleSnippets implements Snippets {
    @Snippet
    public static void encryptBlock168(Object receiver, int numRounds, int[][] roundKeys, long c0Offset) {
        Vector.ByteVector state = BouncyCastleSnippets.getEngineState(receiver, c0Offset);
        setEngineState(receiver, c0Offset, BouncyCastleSnippets.performEncryption(numRounds, roundKeys, state));
    }

    @Snippet
    public static void decryptBlock168(Object receiver, int numRounds, int[][] roundKeys, long c0Offset) {
        Vector.ByteVector state = BouncyCastleSnippets.getEngineState(receiver, c0Offset);
        setEngineState(receiver, c0Offset, BouncyCastleSnippets.performDecryption(numRounds, roundKeys, state));
    }

    @Snippet
    public static void encryptBlock169(int numRounds, int[][] roundKeys, long inAddress, long outAddress) {
        Vector.ByteVector state = BouncyCastleSnippets.readState(inAddress);
        writeState(outAddress, BouncyCastleSnippets.performEncryption(numRounds, roundKeys, state));
    }

    @Snippet
    public static void decryptBlock169(int numRounds, int[][] roundKeys, long inAddress, long outAddress) {
        Vector.ByteVector state = BouncyCastleSnippets.readState(inAddress);
        writeState(outAddress, BouncyCastleSnippets.performDecryption(numRounds, roundKeys, state));
    }

    @Snippet
    private static Vector.ByteVector performEncryption(int numRounds, int[][] roundKeys, Vector.ByteVector state) {
        // Round key 0 feeds the start step, keys 1 to numRounds-1 feed the middle steps, and key
        // numRounds feeds the finish. For numRounds = 10 that is key 0, then nine steps with keys
        // 1 through 9, then key 10, so roundKeys must hold numRounds + 1 entries.
        Vector.ByteVector stateNext = BouncyCastleSnippets.aesEncodeStart(getRoundKey(roundKeys, 0), state);
        // middle rounds; the compiler is told to expect about 10 iterations
        for (int round = 1; GraalDirectives.injectIterationCount(10,round < numRounds); round++) {
            stateNext = BouncyCastleSnippets.aesEncodeStep(stateNext, getRoundKey(roundKeys, round));
        }
        return BouncyCastleSnippets.aesEncodeFinish(stateNext, getRoundKey(roundKeys, numRounds));
    }

    @Snippet
    private static Vector.ByteVector performDecryption(int numRounds, int[][] roundKeys, Vector.ByteVector state) {
        // This mirrors encryption. For numRounds = 10 the start step uses key 10, the loop uses
        // keys 9 down to 1 (numRounds - round), and the finish uses key 0.
        Vector.ByteVector stateNext = BouncyCastleSnippets.aesDecodeStart(getRoundKey(roundKeys, numRounds), state);
        // round keys are applied in reverse order
        for (int round = 1; GraalDirectives.injectIterationCount(10,round < numRounds); round++) {
            stateNext = BouncyCastleSnippets.aesDecodeStep(stateNext, getRoundKey(roundKeys, numRounds - round));
        }
        return BouncyCastleSnippets.aesDecodeFinish(stateNext, getRoundKey(roundKeys, 0));
    }

    /**
     * These are only called from the snippets above; any change to a signature here must also be
     * made in every caller.
     */
    public static native Vector.ByteVector getEngineState(Object receiver, long c0Offset);

    public static native void setEngineState(Object receiver, long c0Offset, Vector.ByteVector state);

    public static native Vector.ByteVector readState(long address);

    public static native void writeState(long address, Vector.ByteVector state);

    /**
     * The round argument ranges from 0 to numRounds inclusive, as used by both perform methods.
     */
    public static native Vector.ByteVector getRoundKey(int[][] workingKey, int round);

    public static native Vector.ByteVector aesEncodeStart(Vector.ByteVector a, Vector.ByteVector b);

    public static native Vector.ByteVector aesEncodeStep(Vector.ByteVector a, Vector.ByteVector b);

    public static native Vector.ByteVector aesEncodeFinish(Vector.ByteVector a, Vector.ByteVector b);

    public static native Vector.ByteVector aesDecodeStart(Vector.ByteVector a, Vector.ByteVector b);

    public static native Vector.ByteVector aesDecodeStep(Vector.ByteVector a, Vector.ByteVector b);

    public static native Vector.ByteVector aesDecodeFinish(Vector.ByteVector a, Vector.ByteVector b);

    public static class BouncyCastleTemplates extends SnippetTemplate.AbstractTemplates {
        /**
         * Each SnippetInfo is looked up by method name when the template object is built, so
         * renaming a snippet method without updating this string breaks that lookup.
         */
        private final SnippetTemplate.SnippetInfo encrypt168Snippet = snippet(BouncyCastleSnippets.class, "encryptBlock168");
        private final SnippetTemplate.SnippetInfo decrypt168Snippet = snippet(BouncyCastleSnippets.class, "decryptBlock168");
        private final SnippetTemplate.SnippetInfo encrypt169Snippet = snippet(BouncyCastleSnippets.class, "encryptBlock169");
        private final SnippetTemplate.SnippetInfo decrypt169Snippet = snippet(BouncyCastleSnippets.class, "decryptBlock169");

        public BouncyCastleTemplates(OptionValues options, Iterable<DebugHandlersFactory> factories, Providers providers, SnippetReflectionProvider snippetReflection, TargetDescription target) {
            super(options, factories, providers, snippetReflection, target);
        }

        /**
         * Four independent type tests route each node kind to its own lowering. A node that
         * matches none of them is left in the graph unchanged.
         */
        public void lower(MemoryKillNodes.MemoryNodeMarker node) {
            if (node instanceof MemoryKillNodes.ValueStoreKill) {
                this.lowerEncrypt168((MemoryKillNodes.ValueStoreKill) node);
            }
            if (node instanceof MemoryKillNodes.ValueCopyKill) {
                this.lowerDecrypt168((MemoryKillNodes.ValueCopyKill) node);
            }
            if (node instanceof MemoryKillNodes.AddressStoreKill) {
                this.lowerEncrypt169((MemoryKillNodes.AddressStoreKill) node);
            }
            if (node instanceof MemoryKillNodes.AddressCopyKill) {
                this.lowerDecrypt169((MemoryKillNodes.AddressCopyKill) node);
            }
        }

        private void lowerEncrypt168(MemoryKillNodes.ValueStoreKill node) {
            // Node fields are bound by parameter name. Here offset supplies numRounds, value
            // supplies roundKeys, and length supplies c0Offset, so the names must match the
            // snippet's parameters exactly.
            SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(this.encrypt168Snippet, node.graph().getGuardsStage(), LoweringTool.StandardLoweringStage.HIGH_TIER);
            args.add("receiver", node.base);
            args.add("numRounds", node.offset);
            args.add("roundKeys", node.value);
            args.add("c0Offset", node.length);

            SnippetTemplate template = this.template(node, args);
            // Instantiating the template inlines the snippet graph in place of the node, wiring
            // the bound arguments into it.
            template.instantiate(this.providers.getMetaAccess(), node, SnippetTemplate.DEFAULT_REPLACER, args);
        }

        private void lowerDecrypt168(MemoryKillNodes.ValueCopyKill node) {
            // This uses the same field-to-parameter binding as lowerEncrypt168, applied to the
            // decryption snippet.
            SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(this.decrypt168Snippet, node.graph().getGuardsStage(), LoweringTool.StandardLoweringStage.HIGH_TIER);
            args.add("receiver", node.base);
            args.add("numRounds", node.offset);
            args.add("roundKeys", node.value);
            args.add("c0Offset", node.length);

            SnippetTemplate template = this.template(node, args);
            template.instantiate(this.providers.getMetaAccess(), node, SnippetTemplate.DEFAULT_REPLACER, args);
        }

        private void lowerEncrypt169(MemoryKillNodes.AddressStoreKill node) {
            SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(this.encrypt169Snippet, node.graph().getGuardsStage(), LoweringTool.StandardLoweringStage.HIGH_TIER);
            // In the address-based nodes, value supplies numRounds and length supplies roundKeys,
            // while the two address fields map directly to the input and output addresses.
            args.add("numRounds", node.value);
            args.add("roundKeys", node.length);
            args.add("inAddress", node.sourceAddress);
            args.add("outAddress", node.targetAddress);

            SnippetTemplate template = this.template(node, args);
            template.instantiate(this.providers.getMetaAccess(), node, SnippetTemplate.DEFAULT_REPLACER, args);
        }

        private void lowerDecrypt169(MemoryKillNodes.AddressCopyKill node) {
            // This uses the same binding as lowerEncrypt169, applied to the decryption snippet.
            // Only the snippet chosen differs.
            SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(this.decrypt169Snippet, node.graph().getGuardsStage(), LoweringTool.StandardLoweringStage.HIGH_TIER);
            args.add("numRounds", node.value);
            args.add("roundKeys", node.length);
            args.add("inAddress", node.sourceAddress);
            args.add("outAddress", node.targetAddress);

            SnippetTemplate template = this.template(node, args);
            template.instantiate(this.providers.getMetaAccess(), node, SnippetTemplate.DEFAULT_REPLACER, args);
        }
    }
}

/*
 * Runs priority inlining on one graph. The options, allow list and canonicalizer are fixed at
 * construction and handed to a fresh InliningTree on every run. The root is expanded first, and
 * the loop then takes queued targets from the root one at a time. Each live target that still
 * hangs directly under the root is explored, then inlined if the decision allows it. The loop ends
 * only when the root's queue is empty.
 */
package com.oracle.graal.phases.preciseinline.priorityinline;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.options.OptionKey;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;
import org.graalvm.compiler.phases.tiers.HighTierContext;

import com.oracle.graal.enterprise.inlining.InlineCallSite;
import com.oracle.graal.enterprise.inlining.InlineTarget;
import com.oracle.graal.enterprise.inlining.PriorityInlineNode;
import com.oracle.graal.enterprise.inlining.RootInliningNode;

/**
 * Inlines by priority over the inlining tree of the graph's calls. The call sites of the root
 * graph are taken in priority order: each is explored into a tree node for its callee graph,
 * which is inlined when the called method asks for it, or when the cost model allows it and its
 * priority reaches the threshold. The threshold grows with the root graph, so inlining stops
 * within the budget that {@link TunablePolicyFactory.Tunables#InliningCoefficient} sets. The calls
 * of an inlined callee become call sites of the root in turn.
 */
public class PriorityInliningPhase extends BasePhase<HighTierContext> {

    public static class PriorityInliningOptions {
        /**
         * The default is true. PriorityInliningOptionDescriptors describes this key under the same
         * name, with type Boolean.
         */
        public static final OptionKey<Boolean> UsePriorityInlining = new OptionKey<>(true);
    }

    private final CanonicalizerPhase canonicalizer;
    private final OptionValues options;
    private final InvokeAllowList allowList;

    public PriorityInliningPhase(CanonicalizerPhase canonicalizer, OptionValues options) {
        // A null allow list means no restriction: every invoke of the root may be considered.
        this(canonicalizer, options, null);
    }

    /**
     * @param allowList the root invokes that may be inlined, or null for all
     */
    public PriorityInliningPhase(CanonicalizerPhase canonicalizer, OptionValues options, InvokeAllowList allowList) {
        this.canonicalizer = canonicalizer;
        this.options = options;
        this.allowList = allowList;
    }

    @Override
    protected void run(StructuredGraph graph, HighTierContext context) {
        InliningTree tree = new InliningTree(graph, context, canonicalizer, options, allowList);
        RootInliningNode root = tree.getRoot();
        // This is called before the loop, which only reads and drains the root's queue.
        tree.expandRoot();
        while (!root.isQueueEmpty()) {
            InlineTarget next = root.dequeue();
            // a queued site may have been replaced since, when canonicalization deleted its invoke
            if (!next.isAlive() || next.predecessor() != root) {
                continue;
            }
            PriorityInlineNode callee = tree.explore((InlineCallSite) next);
            // A null callee from explore is skipped. shouldInline bypasses both the cost model and
            // the threshold. Otherwise the cost model must allow inlining and the priority must
            // reach the threshold. For example, a priority of 0.3 against a threshold of 0.5
            // leaves the call in place.
            if (callee != null && (callee.shouldInline() || (!tree.getCostModel().forbidsInlining(callee) && callee.getPriority() >= tree.threshold()))) {
                tree.inline(callee);
            }
        }
    }
}

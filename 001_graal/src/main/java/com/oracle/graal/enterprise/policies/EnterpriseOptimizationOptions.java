/*
 * Supplies default loop-transformation decisions as plain overridable methods, each reading only
 * the loop and its nodes: peeling at an exiting if, trying and performing unswitching on invariant
 * ifs, and partial unrolling of counted loops. The nested Options class holds the one option key
 * this package declares.
 */
package com.oracle.graal.enterprise.policies;

import java.util.List;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.ControlSplitNode;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.LoopBeginNode;
import org.graalvm.compiler.nodes.loop.LoopEx;
import org.graalvm.compiler.nodes.loop.LoopPolicies;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.options.OptionKey;

/**
 * Base of the enterprise loop policies: the decisions their subclasses narrow or widen.
 */
public abstract class EnterpriseOptimizationOptions {

    public static class Options {
        /**
         * Defaults to false; EnterpriseOptimizationOptionsOptionDescriptors describes it to the
         * options framework.
         */
        public static final OptionKey<Boolean> InvertVectorizableLoops = new OptionKey<>(false);
    }

    /**
     * A loop may be peeled at an if inside it that leaves the loop on one of its successors.
     */
    public boolean isPeelCandidate(LoopEx loop, IfNode ifNode, CoreProviders context) {
        LoopBeginNode loopBegin = loop.loopBegin();
        // The if must lie inside the loop; one outside is refused even when one of its successors
        // is an exit of this loop.
        return loop.inside().contains(ifNode) && (loopBegin.isLoopExit(ifNode.trueSuccessor()) || loopBegin.isLoopExit(ifNode.falseSuccessor()));
    }

    /**
     * Unswitching is tried on loops holding an if on a loop-invariant condition.
     */
    public boolean shouldTryUnswitch(LoopEx loop) {
        for (Node node : loop.inside().nodes()) {
            // A condition defined outside the loop is invariant, so the first such if is enough.
            if (node instanceof IfNode && loop.isOutsideLoop(((IfNode) node).condition())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unswitches when every split is an if on a loop-invariant condition.
     */
    public LoopPolicies.UnswitchingDecision shouldUnswitch(LoopEx loop, List<ControlSplitNode> controlSplits) {
        // No splits means nothing to unswitch on.
        if (controlSplits.isEmpty()) {
            return LoopPolicies.UnswitchingDecision.NO;
        }
        for (ControlSplitNode split : controlSplits) {
            // A single split that is not an if, or an if whose condition is computed inside the
            // loop, refuses the whole list.
            if (!(split instanceof IfNode) || !loop.isOutsideLoop(((IfNode) split).condition())) {
                return LoopPolicies.UnswitchingDecision.NO;
            }
        }
        return LoopPolicies.UnswitchingDecision.YES;
    }

    /**
     * Counted loops are partially unrolled.
     */
    public boolean shouldPartiallyUnroll(LoopEx loop, CoreProviders context) {
        return loop.detectCounted();
    }
}

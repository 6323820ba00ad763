/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.loop;

import java.util.List;

import org.graalvm.compiler.nodes.ControlSplitNode;
import org.graalvm.compiler.nodes.cfg.ControlFlowGraph;
import org.graalvm.compiler.nodes.spi.CoreProviders;

/** Decides which loops the loop phases peel, unroll and unswitch. */
public interface LoopPolicies {
    enum UnswitchingDecision {
        YES,
        TRIVIAL,
        NO
    }

    boolean shouldPeel(LoopEx loop, ControlFlowGraph cfg, CoreProviders providers);

    boolean shouldPartiallyUnroll(LoopEx loop, CoreProviders providers);

    boolean shouldTryUnswitch(LoopEx loop);

    UnswitchingDecision shouldUnswitch(LoopEx loop, List<ControlSplitNode> controlSplits);
}

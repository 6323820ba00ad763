/*
 * Checks a mid-tier graph so that every fixed memory access the card-table barrier set says needs
 * a write barrier actually has one. For each access that needs a barrier but is not marked as
 * having one, a grouped write is checked against the barriers right after its group node. Any
 * other access is checked by walking control flow backward. That walk must meet a matching barrier
 * on each path before it reaches a node that can deoptimize or a loop header. A miss stops
 * compilation with an AssertionError naming the access and its inputs.
 */
package com.oracle.graal.enterprise.options;

import com.oracle.graal.enterprise.memory.GroupedWriteNode;
import com.oracle.graal.enterprise.memory.WriteGroupNode;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeFlood;
import org.graalvm.compiler.nodeinfo.Verbosity;
import org.graalvm.compiler.nodes.DeoptimizingNode;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.LoopBeginNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.gc.CardTableBarrierSet;
import org.graalvm.compiler.nodes.gc.WriteBarrier;
import org.graalvm.compiler.nodes.memory.FixedAccessNode;
import org.graalvm.compiler.nodes.spi.PlatformConfigurationProvider;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.tiers.MidTierContext;

/**
 * Barrier verification phase.
 */
public class WriteBarrierVerifyPhase extends BasePhase<MidTierContext> {

    protected void verifyGraph(StructuredGraph graph, MidTierContext context) {
        verifyBarriers(graph, context.getPlatformConfigurationProvider());
    }

    /**
     * If the given graph requires barriers on any of its field accesses then this method verifies
     * that each of the field accesses is actually covered by a barrier.
     *
     * @param g the graph to verify
     * @param config the provider used to get the {@link BarrierSet} from
     */
    private static void verifyBarriers(StructuredGraph g, PlatformConfigurationProvider config) {
        // The cast assumes the platform uses card-table barriers, and it fails if the provider
        // returns any other barrier set.
        CardTableBarrierSet barrierSet = (CardTableBarrierSet) config.getBarrierSet();
        for (FixedAccessNode node : g.getNodes(FixedAccessNode.TYPE)) {
            if (barrierSet.needsBarrier(node) && !barrierSet.hasBarrier(node)) {
                // A write counts as grouped only when isGrouped is true, so a GroupedWriteNode
                // outside a group still takes the backward walk.
                if (node instanceof GroupedWriteNode && ((GroupedWriteNode) node).isGrouped()) {
                    verifyStoreBarrier(barrierSet, (GroupedWriteNode) node);
                } else {
                    verifyNodeBarrier(barrierSet, node);
                }
            }
        }
    }

    private static void verifyNodeBarrier(CardTableBarrierSet barrierSet, FixedAccessNode node) {
        NodeFlood worklist = node.graph().createNodeFlood();
        addCfgPredecessors(worklist, node);
        // Nodes added inside the loop are visited as the loop goes on, which turns this loop into
        // a backward search through control flow.
        for (Node n : worklist) {
            // Reaching a boundary means at least one path from the access gets there without first
            // passing a matching barrier.
            if (isBarrierBoundary(n)) {
                throw new AssertionError("Write barrier must be present " + node.toString(Verbosity.All) + " / " +
                                node.inputs());
            }
            // A matching barrier ends the search on its path because its predecessors are not
            // queued, while any other node lets the search continue upward.
            if (!(n instanceof WriteBarrier && barrierSet.isMatchingBarrier(node, (WriteBarrier) n))) {
                addCfgPredecessors(worklist, n);
            }
        }
    }

    private static void addCfgPredecessors(NodeFlood worklist, Node node) {
        for (Node predecessor : node.cfgPredecessors()) {
            // Null entries are skipped so that only real predecessors enter the worklist.
            if (predecessor != null) {
                worklist.add(predecessor);
            }

        }
    }

    private static boolean isBarrierBoundary(Node n) {
        // Other memory accesses never stop the walk, even if they can deoptimize, so a barrier may
        // sit above a run of accesses.
        if (n instanceof FixedAccessNode) {
            return false;
        } else {
            return n instanceof DeoptimizingNode && ((DeoptimizingNode) n).canDeoptimize() || n instanceof LoopBeginNode;
        }
    }

    private static void verifyStoreBarrier(CardTableBarrierSet barrierSet, GroupedWriteNode store) {
        WriteGroupNode group = store.getGroup();
        boolean found = false;
        // Only the unbroken run of WriteBarrier nodes right after the group is searched. For
        // group, then barrier A (no match), then barrier B (match), the loop sets found at B.
        FixedNode n = group.next();
        while (n instanceof WriteBarrier) {
            WriteBarrier wb = (WriteBarrier) n;
            if (barrierSet.isMatchingBarrier(store, wb)) {
                found = true;
                break;
            }
            n = wb.next();
        }

        // Reaching here without a match means the run ended, or was empty, before any barrier fit
        // this store.
        if (!found) {
            throw new AssertionError("Write barrier must be present " + store.toString(Verbosity.All) + " / " + store.inputs() +
                            " in group " + group);
        }
    }

    @Override
    protected void run(StructuredGraph graph, MidTierContext context) {
        verifyGraph(graph, context);
    }
}

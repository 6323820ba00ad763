/*
 * Walks every block of the CFG in order, pairing the schedule's node list with the block's
 * fixed-node iterator and throwing a GraalError at the first disagreement. It reads the graph's
 * last schedule, so it must be called after scheduling and before the graph changes; the providers
 * argument is not consulted.
 */
package com.oracle.graal.enterprise.schedule;

import java.util.Iterator;
import java.util.List;

import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeBitMap;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.PhiNode;
import org.graalvm.compiler.nodes.StructuredGraph.ScheduleResult;
import org.graalvm.compiler.nodes.cfg.Block;
import org.graalvm.compiler.nodes.cfg.ControlFlowGraph;
import org.graalvm.compiler.nodes.spi.CoreProviders;

/**
 * Checks that the graph's last schedule still fits its control flow: each block lists its fixed
 * nodes in control-flow order, every listed node is mapped to that block, and a node other than a
 * phi comes after those of its inputs scheduled in the same block. A mismatch is an error.
 */
public final class ScheduleCheck {
    private ScheduleCheck() {
    }

    public static void check(CoreProviders providers, ControlFlowGraph cfg) {
        ScheduleResult schedule = cfg.graph.getLastSchedule();
        // Marks every node checked so far, across all blocks; an input in the same block must
        // already be marked.
        NodeBitMap listed = cfg.graph.createNodeBitMap();
        for (Block block : cfg.getBlocks()) {
            List<Node> nodes = schedule.nodesFor(block);
            // Consumed in step with the fixed nodes of the list, so the two orders are compared
            // one node at a time.
            Iterator<FixedNode> fixedNodes = block.getNodes().iterator();
            for (Node node : nodes) {
                if (schedule.getNodeToBlockMap().get(node) != block) {
                    throw new GraalError("%s is listed in %s but mapped to %s", node, block, schedule.getNodeToBlockMap().get(node));
                }
                if (node instanceof FixedNode) {
                    // Null once control flow has no more fixed nodes, so an extra listed fixed
                    // node fails.
                    FixedNode expected = fixedNodes.hasNext() ? fixedNodes.next() : null;
                    if (node != expected) {
                        throw new GraalError("%s is listed in %s where control flow has %s", node, block, expected);
                    }
                }
                // Phis are exempt because their inputs arrive from predecessors or back edges.
                if (!(node instanceof PhiNode)) {
                    for (Node input : node.inputs()) {
                        // Fixed inputs are left to the control-flow order check; only floating
                        // inputs in this block must come first.
                        if (!(input instanceof FixedNode) && schedule.getNodeToBlockMap().get(input) == block && !listed.isMarked(input)) {
                            throw new GraalError("%s is listed in %s before its input %s", node, block, input);
                        }
                    }
                }
                listed.mark(node);
            }
            // A fixed node left over in control flow was never listed.
            if (fixedNodes.hasNext()) {
                throw new GraalError("%s of %s is not listed in its schedule", fixedNodes.next(), block);
            }
        }
    }
}

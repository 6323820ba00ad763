/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.schedule;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.compiler.core.common.cfg.BlockMap;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeBitMap;
import org.graalvm.compiler.graph.NodeMap;
import org.graalvm.compiler.nodes.AbstractMergeNode;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.PhiNode;
import org.graalvm.compiler.nodes.ProxyNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.StructuredGraph.ScheduleResult;
import org.graalvm.compiler.nodes.VirtualState;
import org.graalvm.compiler.nodes.cfg.Block;
import org.graalvm.compiler.nodes.cfg.ControlFlowGraph;
import org.graalvm.compiler.nodes.memory.FloatingReadNode;
import org.graalvm.compiler.phases.Phase;

/**
 * Places every floating node in a block and orders the nodes of each block. Fixed nodes keep their
 * block; phis go to their merge, proxies to their loop exit, floating reads right after their memory
 * input (so no later write overtakes them); other floating nodes go to the latest block that
 * dominates their usages, moved out of loops as far as their inputs allow when the strategy asks so.
 * Within a block a node comes after its inputs and before its first usage.
 */
public class SchedulePhase extends Phase {
    public enum SchedulingStrategy {
        EARLIEST,
        EARLIEST_WITH_GUARD_ORDER,
        LATEST,
        LATEST_OUT_OF_LOOPS,
        FINAL_SCHEDULE
    }

    private final SchedulingStrategy strategy;

    public SchedulePhase(SchedulingStrategy strategy) {
        this.strategy = strategy;
    }

    @Override
    protected void run(StructuredGraph graph) {
        graph.setLastSchedule(schedule(graph, strategy));
    }

    static ScheduleResult schedule(StructuredGraph graph, SchedulingStrategy strategy) {
        ControlFlowGraph cfg = ControlFlowGraph.compute(graph, true, true, true, false);
        NodeMap<Block> nodeToBlock = cfg.getNodeToBlock();
        List<Node> floating = new ArrayList<>();
        for (Node n : graph.getNodes()) {
            if (!(n instanceof FixedNode) && !(n instanceof VirtualState) && nodeToBlock.get(n) == null) {
                floating.add(n);
            }
        }
        for (Node n : floating) {
            earliest(n, nodeToBlock, cfg);
        }
        // EARLIEST_WITH_GUARD_ORDER behaves exactly like EARLIEST here, whereas Graal's scheduler
        // also keeps guards in order for it.
        if (strategy != SchedulingStrategy.EARLIEST && strategy != SchedulingStrategy.EARLIEST_WITH_GUARD_ORDER) {
            NodeBitMap placed = new NodeBitMap(graph);
            for (Node n : floating) {
                latest(n, nodeToBlock, placed, strategy == SchedulingStrategy.LATEST);
            }
        }
        BlockMap<List<Node>> blockToNodes = new BlockMap<>(cfg);
        NodeBitMap emitted = new NodeBitMap(graph);
        for (Block b : cfg.getBlocks()) {
            List<Node> list = new ArrayList<>();
            blockToNodes.put(b, list);
            List<Node> inBlock = new ArrayList<>();
            for (Node n : floating) {
                if (nodeToBlock.get(n) == b) {
                    inBlock.add(n);
                }
            }
            for (FixedNode f : b.getNodes()) {
                if (f == b.getEndNode()) {
                    for (Node n : inBlock) {
                        emit(n, b, nodeToBlock, emitted, list);
                    }
                }
                emit(f, b, nodeToBlock, emitted, list);
                if (f == b.getBeginNode() && f instanceof AbstractMergeNode) {
                    for (PhiNode phi : ((AbstractMergeNode) f).phis()) {
                        emit(phi, b, nodeToBlock, emitted, list);
                    }
                }
                // a floating read comes right after its memory input, or first if that is outside the block
                for (Node n : inBlock) {
                    if (n instanceof FloatingReadNode) {
                        Node memory = ((FloatingReadNode) n).getLastLocationAccess() == null ? null : ((FloatingReadNode) n).getLastLocationAccess().asNode();
                        boolean inputHere = memory instanceof FixedNode && nodeToBlock.get(memory) == b;
                        if (inputHere ? memory == f : f == b.getBeginNode()) {
                            emit(n, b, nodeToBlock, emitted, list);
                        }
                    }
                }
            }
        }
        return new ScheduleResult(cfg, nodeToBlock, blockToNodes);
    }

    /** Adds the node after those of its inputs that belong to the same block. */
    private static void emit(Node n, Block b, NodeMap<Block> nodeToBlock, NodeBitMap emitted, List<Node> list) {
        if (emitted.isMarked(n)) {
            return;
        }
        emitted.mark(n);
        if (!(n instanceof PhiNode) && !(n instanceof FixedNode && n == b.getBeginNode())) {
            for (Node input : n.inputs()) {
                if (!(input instanceof FixedNode) && nodeToBlock.get(input) == b && !(n instanceof ProxyNode && input instanceof PhiNode)) {
                    emit(input, b, nodeToBlock, emitted, list);
                }
            }
        }
        list.add(n);
    }

    /** The earliest block a floating node may go to: the deepest block among its inputs'. */
    private static Block earliest(Node n, NodeMap<Block> nodeToBlock, ControlFlowGraph cfg) {
        Block b = nodeToBlock.get(n);
        if (b != null) {
            return b;
        }
        if (n instanceof PhiNode) {
            b = nodeToBlock.get(((PhiNode) n).merge());
        } else if (n instanceof ProxyNode) {
            b = nodeToBlock.get(((ProxyNode) n).proxyPoint());
        } else {
            b = cfg.getStartBlock();
            nodeToBlock.set(n, b);
            for (Node input : n.inputs()) {
                if (input instanceof VirtualState) {
                    continue;
                }
                Block inputBlock = earliest(input, nodeToBlock, cfg);
                if (inputBlock != null && inputBlock.getDominatorDepth() > b.getDominatorDepth()) {
                    b = inputBlock;
                }
            }
        }
        nodeToBlock.set(n, b);
        return b;
    }

    /** Moves a floating node down to the latest block that dominates its usages. */
    private static void latest(Node n, NodeMap<Block> nodeToBlock, NodeBitMap placed, boolean stayInLoops) {
        // Floating reads stay in their earliest block here, whereas Graal's scheduler moves them
        // later as long as no kill of their location lies in between.
        if (placed.isMarked(n) || n instanceof PhiNode || n instanceof ProxyNode || n instanceof FloatingReadNode) {
            return;
        }
        placed.mark(n);
        Block earliest = nodeToBlock.get(n);
        Block latest = null;
        for (Node usage : n.usages()) {
            if (usage instanceof VirtualState) {
                continue;
            }
            Block usageBlock;
            if (usage instanceof PhiNode) {
                PhiNode phi = (PhiNode) usage;
                AbstractMergeNode merge = phi.merge();
                usageBlock = null;
                for (int i = 0; i < phi.valueCount(); i++) {
                    if (phi.valueAt(i) == n) {
                        usageBlock = ControlFlowGraph.commonDominator(usageBlock, nodeToBlock.get(merge.phiPredecessorAt(i)));
                    }
                }
            } else {
                if (!(usage instanceof FixedNode)) {
                    latest(usage, nodeToBlock, placed, stayInLoops);
                }
                usageBlock = nodeToBlock.get(usage);
            }
            latest = ControlFlowGraph.commonDominator(latest, usageBlock);
        }
        if (latest == null || !ControlFlowGraph.dominates(earliest, latest)) {
            return;
        }
        Block best = latest;
        if (!stayInLoops) {
            for (Block b = latest; b != null && ControlFlowGraph.dominates(earliest, b); b = b.getDominator()) {
                if (b.getLoopDepth() < best.getLoopDepth()) {
                    best = b;
                }
            }
        }
        nodeToBlock.set(n, best);
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.cfg;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.graalvm.compiler.core.common.cfg.AbstractControlFlowGraph;
import org.graalvm.compiler.core.common.cfg.Loop;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeMap;
import org.graalvm.compiler.nodes.AbstractBeginNode;
import org.graalvm.compiler.nodes.AbstractEndNode;
import org.graalvm.compiler.nodes.AbstractMergeNode;
import org.graalvm.compiler.nodes.ControlSplitNode;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.LoopBeginNode;
import org.graalvm.compiler.nodes.LoopEndNode;
import org.graalvm.compiler.nodes.LoopExitNode;
import org.graalvm.compiler.nodes.StructuredGraph;

/**
 * The blocks of a structured graph in reverse postorder, with dominators, post-dominators, loops and
 * relative frequencies computed on request.
 */
public final class ControlFlowGraph implements AbstractControlFlowGraph<Block> {
    public final StructuredGraph graph;
    private final NodeMap<Block> nodeToBlock;
    private Block[] reversePostOrder;
    private final List<Loop<Block>> loops = new ArrayList<>();

    /** Visits the dominator tree; enter returns a value that exit gets back. */
    public interface RecursiveVisitor<V> {
        V enter(Block b);

        void exit(Block b, V value);
    }

    private ControlFlowGraph(StructuredGraph graph) {
        this.graph = graph;
        this.nodeToBlock = graph.createNodeMap();
    }

    /**
     * This stub ignores connectBlocks, computeLoops and computeDominators and always connects
     * blocks and computes dominators, loops and frequencies; only computePostdominators is
     * honoured. Graal's ControlFlowGraph.compute does each of these steps only when its flag asks
     * for it.
     */
    public static ControlFlowGraph compute(StructuredGraph graph, boolean connectBlocks, boolean computeLoops, boolean computeDominators, boolean computePostdominators) {
        ControlFlowGraph cfg = new ControlFlowGraph(graph);
        cfg.identifyBlocks();
        cfg.computeDominators();
        cfg.computeLoops();
        cfg.computeFrequencies();
        if (computePostdominators) {
            cfg.computePostdominators();
        }
        return cfg;
    }

    /** Finds the blocks reachable from the start and numbers them in reverse postorder. */
    private void identifyBlocks() {
        List<Block> postOrder = new ArrayList<>();
        Set<Block> visited = new HashSet<>();
        Block start = blockOf(graph.start());
        Deque<Object[]> stack = new ArrayDeque<>();
        stack.push(new Object[]{start, 0});
        visited.add(start);
        while (!stack.isEmpty()) {
            Object[] frame = stack.peek();
            Block b = (Block) frame[0];
            int index = (Integer) frame[1];
            List<Block> succs = successorBlocks(b);
            if (index < succs.size()) {
                frame[1] = index + 1;
                Block s = succs.get(index);
                if (b.getEndNode() instanceof LoopEndNode) {
                    continue;
                }
                // a block finishes after all it reaches, so each block comes before its successors
                if (visited.add(s)) {
                    stack.push(new Object[]{s, 0});
                }
            } else {
                stack.pop();
                postOrder.add(b);
            }
        }
        reversePostOrder = new Block[postOrder.size()];
        for (int i = 0; i < postOrder.size(); i++) {
            Block b = postOrder.get(postOrder.size() - 1 - i);
            b.setId(i);
            reversePostOrder[i] = b;
        }
        for (Block b : reversePostOrder) {
            List<Block> succs = successorBlocks(b);
            b.setSuccessors(succs.toArray(new Block[0]));
            b.setPredecessors(predecessorBlocks(b).toArray(new Block[0]));
        }
    }

    /** The block that starts at the given begin node, created on first use. */
    private Block blockOf(AbstractBeginNode begin) {
        Block b = nodeToBlock.get(begin);
        if (b == null) {
            b = new Block(begin);
            FixedNode current = begin;
            while (true) {
                nodeToBlock.set(current, b);
                if (!(current instanceof FixedWithNextNode)) {
                    break;
                }
                FixedNode next = ((FixedWithNextNode) current).next();
                if (next == null || next instanceof AbstractBeginNode) {
                    break;
                }
                current = next;
            }
            b.endNode = current;
        }
        return b;
    }

    private List<Block> successorBlocks(Block b) {
        List<Block> result = new ArrayList<>();
        FixedNode end = b.getEndNode();
        if (end instanceof ControlSplitNode) {
            for (Node s : end.successors()) {
                result.add(blockOf((AbstractBeginNode) s));
            }
        } else if (end instanceof LoopEndNode) {
            result.add(blockOf(((LoopEndNode) end).loopBegin()));
        } else if (end instanceof AbstractEndNode) {
            AbstractMergeNode merge = ((AbstractEndNode) end).merge();
            if (merge != null) {
                result.add(blockOf(merge));
            }
        } else if (end instanceof FixedWithNextNode && ((FixedWithNextNode) end).next() instanceof AbstractBeginNode) {
            result.add(blockOf((AbstractBeginNode) ((FixedWithNextNode) end).next()));
        }
        return result;
    }

    private List<Block> predecessorBlocks(Block b) {
        List<Block> result = new ArrayList<>();
        AbstractBeginNode begin = b.getBeginNode();
        if (begin instanceof AbstractMergeNode) {
            for (AbstractEndNode end : ((AbstractMergeNode) begin).cfgPredecessors()) {
                Block p = nodeToBlock.get(end);
                if (p != null) {
                    result.add(p);
                }
            }
        } else if (begin.predecessor() != null) {
            Block p = nodeToBlock.get(begin.predecessor());
            if (p != null) {
                result.add(p);
            }
        }
        return result;
    }

    private void computeDominators() {
        Block[] blocks = reversePostOrder;
        Block[] idom = new Block[blocks.length];
        idom[0] = blocks[0];
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int i = 1; i < blocks.length; i++) {
                Block b = blocks[i];
                Block newIdom = null;
                for (Block p : b.getPredecessors()) {
                    if (idom[p.getId()] != null) {
                        newIdom = newIdom == null ? p : intersect(idom, p, newIdom);
                    }
                }
                if (idom[i] != newIdom) {
                    idom[i] = newIdom;
                    changed = true;
                }
            }
        }
        blocks[0].setDominator(null);
        for (int i = 1; i < blocks.length; i++) {
            blocks[i].setDominator(idom[i]);
        }
    }

    private static Block intersect(Block[] idom, Block a, Block b) {
        Block x = a;
        Block y = b;
        while (x != y) {
            while (x.getId() > y.getId()) {
                x = idom[x.getId()];
            }
            while (y.getId() > x.getId()) {
                y = idom[y.getId()];
            }
        }
        return x;
    }

    private void computeLoops() {
        for (Block b : reversePostOrder) {
            if (b.isLoopHeader()) {
                Loop<Block> parent = b.getDominator() == null ? null : innermostLoopContaining(b.getDominator());
                HIRLoop loop = new HIRLoop(parent, loops.size(), b);
                loops.add(loop);
                Set<Block> body = new HashSet<>();
                body.add(b);
                Deque<Block> work = new ArrayDeque<>();
                for (Block p : b.getPredecessors()) {
                    if (p.getEndNode() instanceof LoopEndNode && ((LoopEndNode) p.getEndNode()).loopBegin() == b.getBeginNode() && body.add(p)) {
                        work.push(p);
                    }
                }
                while (!work.isEmpty()) {
                    Block current = work.pop();
                    for (Block p : current.getPredecessors()) {
                        if (body.add(p)) {
                            work.push(p);
                        }
                    }
                }
                for (Block member : reversePostOrder) {
                    if (body.contains(member)) {
                        loop.getBlocks().add(member);
                        member.setLoop(loop);
                    }
                }
                for (Block member : loop.getBlocks()) {
                    for (Block s : member.getSuccessors()) {
                        if (!body.contains(s) && !loop.getLoopExits().contains(s)) {
                            loop.getLoopExits().add(s);
                        }
                    }
                }
            }
        }
    }

    private static Loop<Block> innermostLoopContaining(Block b) {
        return b.getLoop();
    }

    private void computeFrequencies() {
        for (Block b : reversePostOrder) {
            double frequency;
            if (b.getId() == 0) {
                frequency = 1.0;
            } else {
                frequency = 0;
                for (Block p : b.getPredecessors()) {
                    if (p.getEndNode() instanceof LoopEndNode) {
                        continue;
                    }
                    double edge = 1.0;
                    if (p.getEndNode() instanceof ControlSplitNode) {
                        edge = ((ControlSplitNode) p.getEndNode()).probability(b.getBeginNode());
                    }
                    frequency += p.getRelativeFrequency() * edge;
                }
                if (b.getBeginNode() instanceof LoopBeginNode) {
                    frequency *= ((LoopBeginNode) b.getBeginNode()).loopFrequency();
                }
                if (b.getBeginNode() instanceof LoopExitNode) {
                    frequency = Math.max(frequency, 0);
                }
            }
            b.setRelativeFrequency(frequency);
        }
    }

    /** Post-dominators: the nearest block that every path from a block to an exit passes. */
    public void computePostdominators() {
        for (int i = reversePostOrder.length - 1; i >= 0; i--) {
            Block b = reversePostOrder[i];
            Block post = null;
            boolean first = true;
            for (Block s : b.getSuccessors()) {
                if (s.getId() <= b.getId()) {
                    continue;
                }
                if (first) {
                    post = s;
                    first = false;
                } else {
                    post = commonPostdominator(post, s);
                }
            }
            b.setPostdominator(post);
        }
    }

    private static Block commonPostdominator(Block a, Block b) {
        Set<Block> path = new HashSet<>();
        for (Block x = a; x != null; x = x.getPostdominator()) {
            path.add(x);
        }
        for (Block y = b; y != null; y = y.getPostdominator()) {
            if (path.contains(y)) {
                return y;
            }
        }
        return null;
    }

    @Override
    public Block[] getBlocks() {
        return reversePostOrder;
    }

    public Block getStartBlock() {
        return reversePostOrder[0];
    }

    public Collection<Loop<Block>> getLoops() {
        return loops;
    }

    public NodeMap<Block> getNodeToBlock() {
        return nodeToBlock;
    }

    /** The block of a fixed node, or of a floating node once a schedule placed it. */
    public Block blockFor(Node node) {
        return nodeToBlock.get(node);
    }

    public <V> void visitDominatorTreeDefault(RecursiveVisitor<V> visitor) {
        visit(visitor, getStartBlock());
    }

    private static <V> void visit(RecursiveVisitor<V> visitor, Block b) {
        V value = visitor.enter(b);
        for (Block d : b.getDominated()) {
            visit(visitor, d);
        }
        visitor.exit(b, value);
    }

    /** The common dominator of the blocks of the given nodes, or null for no node. */
    public Block commonDominatorFor(Iterable<? extends Node> nodes) {
        Block common = null;
        for (Node node : nodes) {
            Block block = blockFor(node);
            common = common == null ? block : commonDominator(common, block);
        }
        return common;
    }

    public static boolean dominates(Block a, Block b) {
        return AbstractControlFlowGraph.dominates(a, b);
    }

    public static Block commonDominator(Block a, Block b) {
        return AbstractControlFlowGraph.commonDominatorTyped(a, b);
    }
}

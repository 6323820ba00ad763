/*
 * Provides the shared base for inlining-tree nodes, which are graph nodes whose children are
 * `InlineTarget` successors. Each node keeps a priority queue of targets waiting to be processed,
 * and three cost counters summed from its children. Subclasses decide how the node expands and how
 * it inlines. `addCost` and `removeCost` assume the given target is already one of this node's
 * successors.
 */
package com.oracle.graal.enterprise.inlining;

import com.oracle.graal.phases.preciseinline.priorityinline.TreeProvider.TreeNode;

import java.util.EnumSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.Consumer;

import org.graalvm.collections.EconomicSet;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.NodeSuccessorList;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.Invoke;
import org.graalvm.compiler.nodes.spi.CoreProviders;

import com.oracle.graal.enterprise.optimization.OptimizationFlag;

@NodeInfo
public abstract class InliningTreeNode extends InlineTarget {
    public static final NodeClass<InliningTreeNode> TYPE = NodeClass.create(InliningTreeNode.class);

    @Node.Successor
    private NodeSuccessorList<InlineTarget> successors = new NodeSuccessorList<>(this, 0);

    /**
     * Uses the natural ordering of `InlineTarget`; `dequeue` and `getHeadPriority` both read the
     * head of this ordering.
     */
    private PriorityQueue<InlineTarget> queue = new PriorityQueue<>();

    public InliningTreeNode(NodeClass<? extends InliningTreeNode> nodeClass, Invoke invoke, double frequency, List<TreeNode> TreeNodes) {
        super(nodeClass, invoke, frequency, TreeNodes);
    }

    @Override
    public List getChildren() {
        return getSuccessors();
    }

    public void addSuccessor(InlineTarget node) {
        assert node != null;
        // Stops a root node from getting a `FrozenNode` child, but this is checked only when
        // assertions are enabled.
        assert !((this instanceof RootInliningNode) && (node instanceof FrozenNode));
        this.successors.add(node);
    }

    public NodeSuccessorList<InlineTarget> getSuccessors() {
        return successors;
    }

    public void enqueue(InlineTarget node) {
        // Only call sites, or targets that report themselves as expandable, may enter the queue.
        assert node instanceof InlineCallSite || node.isExpandable();
        queue.add(node);
    }

    public void clearQueue() {
        queue.clear();
    }

    public InlineTarget dequeue() {
        return queue.poll();
    }

    public boolean isQueueEmpty() {
        return queue.isEmpty();
    }

    public double getHeadPriority() {
        if (queue.isEmpty()) {
            // An empty queue reports -Double.MAX_VALUE, so it compares below the head priority of
            // any non-empty queue.
            return -Double.MAX_VALUE;
        } else {
            return queue.peek().getPriority();
        }
    }

    public abstract void expand();

    public abstract void inline(CoreProviders coreProviders, Consumer<InlineTarget> addedNodes, Consumer<InlineTarget> removedNode, Consumer<EconomicSet<Node>> modifiedNodes);

    public EnumSet<OptimizationFlag> getFlags() {
        // By default the node has no flags, and a new empty set is returned on each call.
        return EnumSet.noneOf(OptimizationFlag.class);
    }

    @Override
    public final void resetCosts() {
        setCostA(0);
        setCostB(0);
        setCostC(0);
    }

    public final void removeCost(InlineTarget node) {
        assert successors.contains(node);
        // Subtracts all three of the child's costs from this node's totals. The assertion requires
        // the target to be a direct successor of this node.
        setCostA(getCostA() - node.getCostA());
        setCostB(getCostB() - node.getCostB());
        setCostC(getCostC() - node.getCostC());
    }

    public final void addCost(InlineTarget node) {
        assert successors.contains(node);
        // The mirror of `removeCost`: the child's three costs are added to this node's totals.
        setCostA(getCostA() + node.getCostA());
        setCostB(getCostB() + node.getCostB());
        setCostC(getCostC() + node.getCostC());
    }
}

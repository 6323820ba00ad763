/*
 * Defines the base node of the inlining tree. Each target wraps one invoke, its frequency per run
 * of the root method, the tree nodes that stand for it, and a copy of its arguments. It also holds
 * a priority and three costs that the inlining code sets and clears. Tree links are graph
 * predecessors: getProbability divides by the parent's frequency, getCallTreeNode wraps a
 * PriorityInlineNode parent, and Location walks up to the root. Subclasses override the hooks for
 * children, expansion, propagation and forced inlining.
 */
package com.oracle.graal.enterprise.inlining;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.Invoke;
import org.graalvm.compiler.nodes.ValueNode;

import com.oracle.graal.phases.preciseinline.priorityinline.CallTreeNode;
import com.oracle.graal.phases.preciseinline.priorityinline.InliningTree;
import com.oracle.graal.phases.preciseinline.priorityinline.TreeProvider.TreeNode;

/**
 * A node of the inlining tree: one call, found at an invoke of the graph of its predecessor. The
 * tree nodes live in the graph of their {@link InliningTree}; the invoke lives in a method graph.
 * Targets order by priority, the highest first.
 */
@NodeInfo
public abstract class InlineTarget extends Node implements Comparable<InlineTarget> {
    public static final NodeClass<InlineTarget> TYPE = NodeClass.create(InlineTarget.class);

    /**
     * Not final because updateInvoke moves the target when the call's graph is copied or rebuilt.
     */
    private Invoke invoke;
    /**
     * Fixed at creation, so a moved invoke keeps the old frequency.
     */
    private final double frequency;
    private final List<TreeNode> treeNodes;
    /**
     * Built once at construction, so later edits to the invoke's arguments are not seen here.
     */
    private final CallSite callSite;
    /**
     * Starts at 0, the value reset also restores.
     */
    private double priority;
    private double costA;
    private double costB;
    private double costC;

    /**
     * @param frequency how often the call runs per run of the root method
     * @param treeNodes the nodes of a given inlining tree that stand for this call
     */
    protected InlineTarget(NodeClass<? extends InlineTarget> nodeClass, Invoke invoke, double frequency, List<TreeNode> treeNodes) {
        // A null invoke gets an empty argument list. Otherwise snapshot copies the current
        // arguments, so the call site does not follow later edits.
        this(nodeClass, invoke, frequency, invoke == null ? Collections.emptyList() : invoke.callTarget().arguments().snapshot(), treeNodes);
    }

    protected InlineTarget(NodeClass<? extends InlineTarget> nodeClass, Invoke invoke, double frequency, List<ValueNode> callSiteNodes, List<TreeNode> treeNodes) {
        super(nodeClass);
        this.invoke = invoke;
        this.frequency = frequency;
        this.treeNodes = treeNodes;
        this.callSite = new CallSite(callSiteNodes);
    }

    public Invoke getInvoke() {
        return invoke;
    }

    /** Moves this target to another invoke of the same call, e.g. its copy in a rebuilt or inlined graph. */
    public void updateInvoke(Invoke newInvoke) {
        this.invoke = newInvoke;
    }

    public double getFrequency() {
        return frequency;
    }

    /** The frequency of the call relative to one run of the method that holds it. */
    public double getProbability() {
        Node parent = predecessor();
        // Dividing by the parent's frequency turns a count per root run into a count per caller
        // run. For example, a call run 30 times per root run, in a caller run 10 times, gives 3.
        // With any other predecessor, the frequency is returned as is.
        return parent instanceof InlineTarget ? frequency / ((InlineTarget) parent).getFrequency() : frequency;
    }

    public List<TreeNode> getTreeNodes() {
        return treeNodes;
    }

    public CallSite getCallSite() {
        return callSite;
    }

    /** The place of this call in the call tree, or null for the root. */
    public CallTreeNode getCallTreeNode() {
        Node parent = predecessor();
        // Only a PriorityInlineNode parent gives a tree position; any other predecessor gives
        // null.
        return parent instanceof PriorityInlineNode ? new CallTreeNode((PriorityInlineNode) parent) : null;
    }

    public InliningTree getTreeProvider() {
        // The cast holds only while the target lives in an InliningTree graph.
        return (InliningTree) graph();
    }

    public ResolvedJavaMethod getRootMethod() {
        return getTreeProvider().getRootMethod();
    }

    /** The called method, or null when the call has no single target. */
    public ResolvedJavaMethod getTargetMethod() {
        // Reads through the invoke, so the target must have one.
        return invoke.callTarget().targetMethod();
    }

    @SuppressWarnings("rawtypes")
    public List getChildren() {
        // Returns no children by default; subclasses that have children override this.
        return Collections.emptyList();
    }

    /** Whether this target still has parts to explore. */
    public boolean isExpandable() {
        return false;
    }

    /** Whether the called method asks to be inlined whatever it costs. */
    public boolean shouldInline() {
        return false;
    }

    /**
     * Passes what is known of the call's arguments into the callee. Returns whether that changed
     * anything; a target without a callee graph has nothing to pass.
     */
    public boolean propagate() {
        return false;
    }

    public double getPriority() {
        return priority;
    }

    public void setPriority(double priority) {
        this.priority = priority;
    }

    /** The size that inlining adds. */
    public double getCostA() {
        return costA;
    }

    public void setCostA(double costA) {
        this.costA = costA;
    }

    /** The benefit of inlining: how often the calls run, weighted by the cost model. */
    public double getCostB() {
        return costB;
    }

    public void setCostB(double costB) {
        this.costB = costB;
    }

    /** The number of calls that stay calls. */
    public double getCostC() {
        return costC;
    }

    public void setCostC(double costC) {
        this.costC = costC;
    }

    public void resetCosts() {
        setCostA(0);
        setCostB(0);
        setCostC(0);
    }

    /** Forgets the priority and costs, so that they are computed anew. */
    public void reset() {
        // Clears the priority as well as the costs, which resetCosts alone leaves untouched.
        setPriority(0);
        resetCosts();
    }

    /** Puts a dead invoke node in this target's place in the tree when its invoke was deleted. */
    public void removeIfDeleted() {
        // Checks the invoke's node, not this target; while the invoke is live, the tree stays as
        // it is.
        if (invoke.asNode().isDeleted()) {
            // The dead node is first added to the tree graph, then takes this target's place under
            // its predecessor. It keeps the frequency, the saved arguments and the tree nodes.
            replaceAtPredecessor(getTreeProvider().add(new DeadInvokeNode(invoke, frequency, callSite.getNodes(), treeNodes)));
            // Deleted only after the replacement, so the predecessor no longer points here.
            safeDelete();
        }
    }

    public Location getLocation() {
        return new Location(this);
    }

    @Override
    public int compareTo(InlineTarget other) {
        // The arguments are swapped so a higher priority sorts first; priorities 5 and 2 order as
        // 5 then 2.
        return Double.compare(other.getPriority(), getPriority());
    }

    @Override
    public Map<Object, Object> getDebugProperties(Map<Object, Object> map) {
        Map<Object, Object> properties = super.getDebugProperties(map);
        properties.put("priority", getPriority());
        properties.put("frequency", getFrequency());
        return properties;
    }

    /** The arguments of the call as they were when the target was made. */
    public static final class CallSite {
        /**
         * Keeps the list it is given without copying it.
         */
        private final List<ValueNode> nodes;

        public CallSite(List<ValueNode> nodes) {
            this.nodes = nodes;
        }

        public List<ValueNode> getNodes() {
            return nodes;
        }
    }

    /** The chain of calls from the root method down to a target. */
    public static final class Location {
        private final InlineTarget target;

        Location(InlineTarget target) {
            this.target = target;
        }

        /** For example "Root.run() -> A.get()@12 -> B.size()@3", each call with its bytecode index. */
        public String describe() {
            StringBuilder sb = new StringBuilder();
            // Walks up the predecessors and stops at the first node that is not an InlineTarget.
            for (Node node = target; node instanceof InlineTarget; node = node.predecessor()) {
                InlineTarget current = (InlineTarget) node;
                // Each step shows the target method's holder, name and parameter types, plus @ and
                // the bytecode index when the target has an invoke.
                String step = current.getTargetMethod().format("%H.%n(%p)") + (current.getInvoke() == null ? "" : "@" + current.getInvoke().bci());
                // Steps are put in front, so the text reads from the root down. Every step except
                // the first one added, the deepest call, gets an arrow after it.
                sb.insert(0, sb.length() == 0 ? step : step + " -> ");
            }
            return sb.toString();
        }
    }
}

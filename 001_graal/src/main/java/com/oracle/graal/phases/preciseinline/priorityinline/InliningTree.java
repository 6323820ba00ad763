/*
 * Drives priority inlining for one root graph by keeping a tree of inlining targets in step with
 * the graphs they stand for. The cycle runs expandRoot to create and queue root children, then
 * explore to turn a call site into a node for the callee's graph, then inline to merge such a node
 * into the root graph, and inline ends by running expandRoot again. updateTarget keeps every
 * node's totals and priority current, and threshold gives the bar a priority must clear. Callee
 * graphs come once per method through graphCache, while registered and queued carry state from one
 * call to the next.
 */
package com.oracle.graal.phases.preciseinline.priorityinline;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.collections.EconomicSet;
import org.graalvm.collections.Equivalence;
import org.graalvm.compiler.core.common.type.AbstractObjectStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.graph.Graph;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.CallTargetNode;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.Invoke;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;
import org.graalvm.compiler.phases.tiers.HighTierContext;

import com.oracle.graal.enterprise.inlining.FrozenNode;
import com.oracle.graal.enterprise.inlining.InlineCallSite;
import com.oracle.graal.enterprise.inlining.InlineTarget;
import com.oracle.graal.enterprise.inlining.InliningTreeNode;
import com.oracle.graal.enterprise.inlining.PriorityInlineNode;
import com.oracle.graal.enterprise.inlining.RootInliningNode;
import com.oracle.graal.enterprise.inliningcost.InlineCostModel;
import com.oracle.graal.enterprise.optimization.OptimizationFlag;
import com.oracle.graal.phases.preciseinline.priorityinline.TreeProvider.TreeNode;

/**
 * The inlining tree of one root graph, held as a graph of {@link InlineTarget}s. It makes the tree
 * nodes, fetches callee graphs from the host, scores the targets and inlines them into the root.
 *
 * A call site costs its bytecode size times the cost model's preparation factor plus one unit for
 * each of startup, frame, allocation and dispatch, each unit times its factor; its benefit is its
 * frequency times the call site weight. An explored callee costs its estimated graph size and
 * benefits by its frequency times the invocation weight; the totals of its children add to both.
 * A target's priority is its benefit per cost, the cost taken as at least {@link #MIN_COST}.
 */
public final class InliningTree extends Graph {

    static final double MIN_COST = 1.0;

    private final StructuredGraph rootGraph;
    private final HighTierContext context;
    private final CanonicalizerPhase canonicalizer;
    private final OptionValues options;
    private final EconomicSet<Invoke> allowedInvokes;
    private final InlineCostModel costModel = TunablePolicyFactory.createCostModel();
    /**
     * Parses each method at most once; a method with no graph is remembered as null as well.
     */
    private final GraphCache<ResolvedJavaMethod, StructuredGraph> graphCache = new GraphCache<>(this::parse);
    /**
     * Callee-graph nodes whose usages wait for canonicalization; an identity set keeps distinct
     * nodes apart even when they compare equal.
     */
    private final EconomicSet<Node> registered = EconomicSet.create(Equivalence.IDENTITY);
    /**
     * Call sites already handed to the root's queue, so rescoring in expandRoot never queues one
     * twice.
     */
    private final EconomicSet<InlineTarget> queued = EconomicSet.create(Equivalence.IDENTITY);
    private final RootInliningNode root;

    /**
     * @param allowList the root invokes that may be inlined, or null for all
     */
    public InliningTree(StructuredGraph rootGraph, HighTierContext context, CanonicalizerPhase canonicalizer, OptionValues options, InvokeAllowList allowList) {
        super("InliningTree", rootGraph.getOptions(), rootGraph.getDebug());
        this.rootGraph = rootGraph;
        this.context = context;
        this.canonicalizer = canonicalizer;
        this.options = options;
        // A null set stands for "every invoke allowed" in isAllowed.
        if (allowList == null) {
            this.allowedInvokes = null;
        } else {
            this.allowedInvokes = EconomicSet.create(Equivalence.IDENTITY);
            this.allowedInvokes.addAll(allowList.getAllowedInvokes(rootGraph));
        }
        // The root graph is wrapped directly instead of being fetched through the cache, so it is
        // never parsed.
        this.root = add(new RootInliningNode(new GraphCache.Entry<>(rootGraph.method(), rootGraph)));
    }

    public RootInliningNode getRoot() {
        return root;
    }

    public ResolvedJavaMethod getRootMethod() {
        return rootGraph.method();
    }

    public boolean isTraceEnabled() {
        DebugContext debug = rootGraph.getDebug();
        return debug != null && debug.isLogEnabled();
    }

    /** The priority a target needs to be inlined into the root graph as it is now. */
    public double threshold() {
        // The bar depends on the root graph's current node count, so it moves as inlining grows
        // the root.
        return TunablePolicyFactory.threshold(options, rootGraph.getNodeCount());
    }

    public InlineCostModel getCostModel() {
        return costModel;
    }

    /**
     * The tree node for a call: a call of a callee graph back into its own method is frozen, any
     * other call is a call site to explore.
     */
    public InlineTarget createNode(Invoke invoke, double frequency, List<TreeNode> treeNodes) {
        StructuredGraph holder = (StructuredGraph) invoke.asNode().graph();
        ResolvedJavaMethod target = invoke.callTarget().targetMethod();
        // Only calls inside callee graphs can be frozen; a call of the root's own method inside
        // the root graph stays an ordinary call site.
        if (holder != rootGraph && target != null && target.equals(holder.method())) {
            return add(new FrozenNode(invoke, frequency, treeNodes));
        }
        return add(new InlineCallSite(invoke, frequency, treeNodes));
    }

    /**
     * Notes a node of a callee graph whose value became better known; its usages are canonicalized
     * when its tree node is next updated. Returns false when the node was noted already.
     */
    public boolean register(Node node) {
        // canonicalizeRegistered removes nodes it takes from this set, so a node can be registered
        // again later.
        if (registered.contains(node)) {
            return false;
        }
        registered.add(node);
        return true;
    }

    /**
     * Computes the costs and priority of the target anew. A tree node first canonicalizes what was
     * registered in its graph and replaces the children whose invoke that deleted by dead invoke nodes.
     *
     * @param updateParents whether the totals of the target's ancestors are brought up to date too
     */
    public void updateTarget(InlineTarget target, boolean updateParents) {
        // The target's old totals leave its parent first and are added back after scoring, so the
        // parent never counts both the old and the new values.
        Node parent = target.predecessor();
        InliningTreeNode parentNode = parent instanceof InliningTreeNode ? (InliningTreeNode) parent : null;
        if (parentNode != null) {
            parentNode.removeCost(target);
        }
        if (target instanceof PriorityInlineNode) {
            PriorityInlineNode node = (PriorityInlineNode) target;
            canonicalizeRegistered(node.getGraph());
            node.resetCosts();
            // Iterates a snapshot because removeIfDeleted may change the successor list.
            for (InlineTarget child : node.getSuccessors().snapshot()) {
                child.removeIfDeleted();
            }
            // Explored children keep the totals they already have; only leaves are scored again
            // before every child's totals are added into this node.
            for (InlineTarget child : node.getSuccessors()) {
                if (!(child instanceof InliningTreeNode)) {
                    scoreLeaf(child);
                }
                node.addCost(child);
            }
            // The root gets no priority of its own and only collects its children's totals.
            // Example: frequency 2, invocation weight 3 and children's benefit 1 give benefit 7;
            // size 5 plus children's cost 2 gives cost 7, so the priority is 1.
            if (node != root) {
                double benefit = node.getFrequency() * costModel.getInvocationWeight(node) + node.getCostB();
                double cost = node.getSizeCost() + node.getCostA();
                node.setPriority(benefit / Math.max(cost, MIN_COST));
            }
        } else {
            scoreLeaf(target);
        }
        if (parentNode != null) {
            parentNode.addCost(target);
            if (updateParents) {
                // Recursion climbs one parent per call and stops at a target whose predecessor is
                // not a tree node.
                updateTarget(parentNode, true);
            }
        }
    }

    private void scoreLeaf(InlineTarget target) {
        target.resetCosts();
        if (target instanceof InlineCallSite) {
            InlineCallSite site = (InlineCallSite) target;
            // Example: size 10, a preparation factor of 2 and the four other costs at 1 each give
            // cost 24; frequency 2 and weight 3 give benefit 6 and priority 0.25.
            double cost = site.getSize() * costModel.getPreparationCost(site) + costModel.getStartupCost(site) + costModel.getFrameCost(site) + costModel.getAllocationCost(site) +
                            costModel.getDispatchCost(site);
            double benefit = site.getFrequency() * costModel.getCallSiteWeight(site);
            site.setCostA(cost);
            site.setCostB(benefit);
            site.setCostC(1);
            site.setPriority(benefit / Math.max(cost, MIN_COST));
        } else if (target instanceof FrozenNode) {
            // A frozen node gets no cost, benefit or priority here; like a call site, it only sets
            // its third total to 1.
            target.setCostC(1);
        }
    }

    private void canonicalizeRegistered(StructuredGraph graph) {
        List<Node> workList = new ArrayList<>();
        for (Node node : registered) {
            // Only live nodes of this graph are taken; nodes of other graphs stay registered until
            // their own graph is updated.
            if (node.isAlive() && node.graph() == graph) {
                workList.add(node);
                for (Node usage : node.usages()) {
                    workList.add(usage);
                }
            }
        }
        if (!workList.isEmpty()) {
            // Taken nodes leave the registered set, so a later register call can note them again.
            registered.removeAll(workList);
            canonicalizer.applyIncremental(graph, context, workList);
        }
    }

    /**
     * Replaces the root children whose invoke was deleted, gives the root children for the root
     * invokes that have none, scores the children anew and queues the call sites that may be
     * inlined and were never queued.
     */
    public void expandRoot() {
        // Iterates a snapshot, since replacing deleted children changes the list being walked.
        for (InlineTarget child : root.getSuccessors().snapshot()) {
            child.removeIfDeleted();
        }
        root.expand();
        for (InlineTarget child : root.getSuccessors()) {
            // Parents are not updated per child; the root is updated once after the loop.
            updateTarget(child, false);
            // Only call sites are queued, only when allowed, and each at most once across calls.
            if (child instanceof InlineCallSite && isAllowed(child.getInvoke()) && !queued.contains(child)) {
                queued.add(child);
                root.enqueue(child);
            }
        }
        updateTarget(root, false);
    }

    private boolean isAllowed(Invoke invoke) {
        return allowedInvokes == null || allowedInvokes.contains(invoke);
    }

    /**
     * Replaces a call site of the root by a tree node for the callee graph and passes the call's
     * arguments into it. Returns null, leaving the site as it is, when the call has no single
     * target or the host has no graph for it.
     */
    public PriorityInlineNode explore(InlineCallSite site) {
        Invoke invoke = site.getInvoke();
        CallTargetNode callTarget = invoke.callTarget();
        ResolvedJavaMethod declared = callTarget.targetMethod();
        StructuredGraph holder = (StructuredGraph) invoke.asNode().graph();
        ResolvedJavaType callerType = holder.method() == null ? null : holder.method().getDeclaringClass();
        ResolvedJavaMethod method = declared;
        boolean exactReceiver = true;
        ResolvedJavaType receiverType = null;
        // An indirect call has a single target only when the receiver's exact type is known or the
        // method cannot be overridden; otherwise the site is left alone.
        if (callTarget.invokeKind().isIndirect()) {
            Stamp receiverStamp = callTarget.arguments().get(0).stamp(NodeView.DEFAULT);
            AbstractObjectStamp objectStamp = receiverStamp instanceof AbstractObjectStamp ? (AbstractObjectStamp) receiverStamp : null;
            if (objectStamp != null && objectStamp.isExactType() && objectStamp.type() != null) {
                // resolveConcreteMethod may give null, which makes the method return null below.
                method = objectStamp.type().resolveConcreteMethod(declared, callerType);
            } else if (declared.canBeStaticallyBound()) {
                // one method for every receiver; a final class gives the receiver's exact type
                exactReceiver = false;
                receiverType = declared.getDeclaringClass().isLeaf() ? declared.getDeclaringClass() : null;
            } else {
                return null;
            }
        }
        if (method == null) {
            return null;
        }
        GraphCache.Entry<ResolvedJavaMethod, StructuredGraph> entry;
        // An inline substitution from the replacements wins over parsing and gets an entry of its
        // own outside the cache.
        StructuredGraph substitution = context.getReplacements() == null ? null
                        : context.getReplacements().getInlineSubstitution(method, invoke.bci(), Invoke.InlineControl.Normal, false, null, rootGraph.allowAssumptions(), rootGraph.getOptions());
        if (substitution != null) {
            entry = new GraphCache.Entry<>(method, substitution);
        } else {
            entry = graphCache.get(method);
        }
        if (entry == null) {
            return null;
        }
        PriorityInlineNode node = add(new PriorityInlineNode(invoke, site.getFrequency(), entry, exactReceiver, method, receiverType, callerType, EnumSet.noneOf(OptimizationFlag.class),
                        isTrivial(entry.getGraph()), site.getTreeNodes()));
        // The site's totals leave the root before the site is unlinked; updateTarget with parents
        // then adds in the new node's totals.
        root.removeCost(site);
        site.replaceAtPredecessor(node);
        site.safeDelete();
        node.propagate();
        updateTarget(node, true);
        return node;
    }

    /** A callee that only returns a parameter, a constant or nothing costs less than its call. */
    private static boolean isTrivial(StructuredGraph graph) {
        // A graph is trivial only when its start leads straight to a return, so no other fixed
        // node runs first.
        if (!(graph.start().next() instanceof ReturnNode)) {
            return false;
        }
        ValueNode result = ((ReturnNode) graph.start().next()).result();
        return result == null || result instanceof ParameterNode || result instanceof ConstantNode;
    }

    /** The graph of the method's bytecode, as the host's graph builder makes it; null if it makes none. */
    private StructuredGraph parse(ResolvedJavaMethod method) {
        if (context.getGraphBuilderSuite() == null) {
            return null;
        }
        StructuredGraph graph = new StructuredGraph.Builder(rootGraph.getOptions(), rootGraph.getDebug(), rootGraph.allowAssumptions()).method(method).build();
        context.getGraphBuilderSuite().apply(graph, context);
        // A graph with nothing after its start counts as no graph, and the cache remembers that as
        // null.
        return graph.start().next() == null ? null : graph;
    }

    /**
     * Inlines an explored child of the root into the root graph and canonicalizes what changed. Its
     * children move up to the root, except frozen ones: the root gives their calls new children.
     */
    public void inline(PriorityInlineNode node) {
        // Only a direct child of the root may be inlined, since its graph is merged into the root
        // graph.
        assert node.predecessor() == root;
        List<InlineTarget> added = new ArrayList<>();
        // Targets added by the inlining are collected so they can move up; removed targets are
        // ignored, and modified nodes are canonicalized in the root graph at once.
        node.inline(context, added::add, removed -> {
        }, modified -> canonicalizer.applyIncremental(rootGraph, context, modified));
        root.removeCost(node);
        root.getSuccessors().remove(node);
        for (InlineTarget child : added) {
            // Each added child is detached from the inlined node before it is moved or deleted.
            child.replaceAtPredecessor(null);
            if (child instanceof FrozenNode) {
                child.safeDelete();
            } else {
                root.addSuccessor(child);
            }
        }
        // Successors are cleared so that the node has no links left when it is deleted.
        node.clearSuccessors();
        node.safeDelete();
        // Gives new children to root invokes left without one, such as the calls of deleted frozen
        // nodes, and scores the root again.
        expandRoot();
    }
}

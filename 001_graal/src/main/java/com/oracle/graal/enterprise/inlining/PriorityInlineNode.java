/*
 * Represents one call in the inlining tree, backed by a cached graph of the callee. `expand` turns
 * the graph's invokes into child nodes. `propagate` specializes the graph's parameters using the
 * caller's constant arguments or sharper argument stamps, then rebuilds the graph and remaps the
 * children onto it. It then drops children whose invokes are gone, adds missing ones, recurses
 * into each child, and reports whether anything changed. `inline` splices the graph into the
 * caller and moves each child onto its copied invoke. `getCallSiteInfo` follows source positions
 * through the recorded `TreeNode` hierarchy to find the information for a child call site.
 */
package com.oracle.graal.enterprise.inlining;

import com.oracle.graal.phases.preciseinline.priorityinline.FrequencyUtil;
import com.oracle.graal.phases.preciseinline.priorityinline.GraphCache;
import com.oracle.graal.phases.preciseinline.priorityinline.TreeProvider.TreeNode;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.collections.EconomicSet;
import org.graalvm.collections.UnmodifiableEconomicMap;
import org.graalvm.compiler.core.common.cfg.Loop;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.TypeReference;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.NodeSourcePosition;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.Invoke;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.cfg.Block;
import org.graalvm.compiler.nodes.cfg.ControlFlowGraph;
import org.graalvm.compiler.nodes.java.NewInstanceNode;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.nodes.virtual.AllocatedObjectNode;
import org.graalvm.compiler.phases.common.inlining.InliningUtil;
import org.graalvm.compiler.phases.common.inlining.walker.InliningIterator;

import com.oracle.graal.enterprise.optimization.OptimizationFlag;
import com.oracle.graal.enterprise.phases.canonicalizer.CanonicalizerTool2;

@NodeInfo(nameTemplate = "Sg({p#nodeCount}) #{p#targetMethod/s} [P = {p#priority}]")
public class PriorityInlineNode extends InliningTreeNode {
    public static final NodeClass<PriorityInlineNode> TYPE = NodeClass.create(PriorityInlineNode.class);
    /**
     * Cache entry holding the callee graph: `getGraph` reads it, `propagate` rebuilds it, and
     * `reset` resets it.
     */
    private final GraphCache.Entry<ResolvedJavaMethod, StructuredGraph> inliningPolicy;

    private final ResolvedJavaMethod targetMethod;
    private final ResolvedJavaType receiverType;
    private final ResolvedJavaType callerType;
    private final EnumSet<OptimizationFlag> flags;
    private final boolean trivial;
    private final boolean exactReceiver;

    public PriorityInlineNode(Invoke invoke, double frequency,
                              GraphCache.Entry<ResolvedJavaMethod, StructuredGraph> graph,
                              boolean constantReceiver, ResolvedJavaMethod dispatchedMethod, ResolvedJavaType receiverType, ResolvedJavaType callerType,
                              EnumSet<OptimizationFlag> flags, boolean trivial,
                              List<TreeNode> TreeNodes) {
        super(TYPE, invoke, frequency, TreeNodes);
        // At most one `TreeNode` describes this call site; `getCallSiteInfo` reads only the first.
        assert TreeNodes.size() <= 1;

        this.inliningPolicy = graph;
        this.exactReceiver = constantReceiver;
        this.targetMethod = dispatchedMethod;
        this.receiverType = receiverType;
        this.callerType = callerType;
        this.flags = flags;
        this.trivial = trivial;
    }

    @Override
    public Map<Object, Object> getDebugProperties(Map<Object, Object> map) {
        Map<Object, Object> properties = super.getDebugProperties(map);
        properties.put("targetMethod", getGraph().method());
        properties.put("nodeCount", getGraph().getNodeCount());
        return properties;
    }

    @Override
    public ResolvedJavaMethod getTargetMethod() {
        return targetMethod;
    }

    @Override
    public void expand() {
        createChildren();
    }

    // Creates inlining tree children for the invokes of the graph
    private void createChildren() {
        assert getTreeNodes().size() <= 1;

        /*
         When expanding node second (third, fourth but not first) time, invoke must be filtered of children being
          created in the expanding.
         */
        EconomicSet<Invoke> existing = EconomicSet.create();
        // Invokes that already have a child are collected here, so that expanding the node again
        // adds children only for invokes that have none yet.
        for (InlineTarget child : getSuccessors()) {
            existing.add(child.getInvoke());
        }

        StructuredGraph graph = inliningPolicy.getGraph();

        InliningIterator iterator = new InliningIterator(graph);
        LinkedList<Invoke> invokes = iterator.apply();

        if (invokes.size() > 0) {
            // The control-flow graph is computed only when there is at least one invoke whose
            // block frequency is needed.
            ControlFlowGraph cfg = ControlFlowGraph.compute(graph, true, true, false, false);
            for (Invoke invoke : invokes) {
                if (existing.contains(invoke)) { // Exclude invokes that already have a child
                    continue;
                }

                FixedNode invokeNode = invoke.asNode();
                // Invokes removed from the graph are skipped and get no child.
                if (invokeNode.isAlive()) {
                    double freq = computeFrequency(cfg.blockFor(invokeNode));
                    // A child's frequency is this node's frequency scaled by the normalized
                    // relative frequency of the invoke's block. For example, 0.5 with a parent
                    // frequency of 4 gives 2.
                    double frequency = freq * getFrequency();
                    List<TreeNode> invokeInfo = getCallSiteInfo(invoke);
                    InlineTarget child = getTreeProvider().createNode(invoke, frequency, invokeInfo);
                    assert !child.getInvoke().callTarget().arguments().contains(null) : child.getInvoke().callTarget().arguments();
                    addSuccessor(child);
                }
            }
        }
    }

    // Relative frequency of the invokes takes into account loop nesting
    private static double computeFrequency(Block block) {
        double frequency = block.getRelativeFrequency();
        for (Loop<Block> loop = block.getLoop(); loop != null; loop = loop.getParent()) {
            // Walks every enclosing loop from the innermost outward and raises the frequency to at
            // least a tenth of each loop header's frequency. For example, a block at 0.2 inside a
            // loop whose header is at 10 becomes max(1, 0.2) = 1; an outer header at 50 then lifts
            // it to 5.
            frequency = Math.max(loop.getHeader().getRelativeFrequency() / 10, frequency);
        }
        return FrequencyUtil.normalize(frequency);
    }

    // Argument stamp; unless the receiver is exact, the receiver argument is refined to an exact non-null receiverType.
    private Stamp improveArgumentStamp(int i, ValueNode argument) {
        Stamp stamp = argument.stamp(NodeView.DEFAULT);
        // Only argument 0 is refined, and only when the receiver is not exact and a receiver type
        // is known.
        if (!exactReceiver && i == 0 && receiverType != null) {
            stamp = stamp.improveWith(StampFactory.objectNonNull(TypeReference.createExactTrusted(receiverType)));
        }
        return stamp;
    }

    /**
     * Returns true as soon as any parameter's argument is a constant, a fresh allocation, or has a
     * stamp that would sharpen the parameter's stamp. It returns false otherwise, including when
     * the graph has no parameters. `propagate` calls it before rebuilding the graph.
     */
    private boolean canSpecialize() {
        for (ParameterNode parameterNode : getGraph().getNodes(ParameterNode.TYPE)) {
            int index = parameterNode.index();
            // A parameter's index is used directly as the position of its argument at the call
            // site.
            ValueNode argument = getInvoke().callTarget().arguments().get(index);
            if (argument.isConstant()) {
                return true;
            }
            Stamp improvedStamp = improveArgumentStamp(index, argument);
            if (parameterNode.stamp(NodeView.DEFAULT).tryImproveWith(improvedStamp) != null || (argument instanceof AllocatedObjectNode) || (argument instanceof NewInstanceNode)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean propagate() {
        boolean progress = false;

        int count = 0;
        Invoke invoke = getInvoke();
        // A node without an invoke skips specialization, but its children are still refreshed and
        // propagated below.
        if (invoke != null) {
            if (canSpecialize()) {
                // children are remapped to the invokes of the built graph
                StructuredGraph graph = inliningPolicy.build(null, this::updateChildren);
                // Takes a snapshot because `replaceAndDelete` removes parameter nodes while the
                // loop runs.
                for (ParameterNode parameterNode : graph.getNodes(ParameterNode.TYPE).snapshot()) {
                    int index = parameterNode.index();
                    ValueNode argument = invoke.callTarget().arguments().get(index);
                    assert argument != null : "Found null argument: " + invoke + ", " + invoke.callTarget().arguments();
                    if (argument.isConstant()) {
                        ConstantNode constantNode = (ConstantNode) argument.copyWithInputs(false);
                        constantNode = graph.unique(constantNode); // frozen parameter can reuse the constant if exists in graph
                        constantNode.clearNodeSourcePosition();
                        parameterNode.replaceAndDelete(constantNode);
                        // Only constants and parameters that the tree provider newly registers
                        // count toward progress.
                        if (getTreeProvider().register(constantNode)) {
                            count++;
                        }
                    } else {
                        Stamp oldStamp = parameterNode.stamp(NodeView.DEFAULT);
                        // A parameter is changed only when the argument's (possibly
                        // receiver-refined) stamp actually sharpens it; otherwise `tryImproveWith`
                        // returns null and the parameter is left alone.
                        Stamp improvedStamp = oldStamp.tryImproveWith(improveArgumentStamp(index, argument));
                        if (improvedStamp != null) {
                            assert !oldStamp.equals(improvedStamp);
                            assert oldStamp.tryImproveWith(improvedStamp) != null;
                            parameterNode.setStamp(improvedStamp);
                            if (getTreeProvider().register(parameterNode)) {
                                count++;
                            }
                        }
                    }
                }
            }
        }

        /*
         Existing children can be outdated; those whose invoke was deleted are removed first.
        */
        for (InlineTarget child : getSuccessors()) {
            if (child.getInvoke().asNode().isDeleted()) {
                child.removeIfDeleted();
            }
        }
        // Adds children for invokes in the current graph that do not have one yet.
        createChildren();

        // Propagate and update subtree cost
        for (InlineTarget child : getSuccessors()) {
            // Every child is propagated even after progress has been found, but the target is
            // updated only for children that report progress.
            boolean childProgress = child.propagate();
            if (childProgress) {
                getTreeProvider().updateTarget(child, false);
            }
            progress |= childProgress;
        }

        // This node is updated after all of its children, so its own update comes after theirs.
        getTreeProvider().updateTarget(this, false);

        // Progress means a child made progress, or at least one new constant or parameter was
        // registered.
        return progress || count > 0;
    }

    private void updateChildren(UnmodifiableEconomicMap<Node, Node> replacements) {
        for (InlineTarget child : getSuccessors()) {
            // Dead-invoke children are skipped because they have no live invoke to look up in the
            // replacement map.
            if (child instanceof DeadInvokeNode) {
                continue;
            }
            assert child.getInvoke().asNode().isAlive() : child;
            Node node = replacements.get(child.getInvoke().asNode());
            assert node != null;      // must exist in replacements
            // Every other child's invoke must appear in the map; the child is rebound to the
            // invoke's copy in the rebuilt graph.
            child.updateInvoke((Invoke) node);
        }
    }

    public StructuredGraph getGraph() {
        return inliningPolicy.getGraph();
    }

    public ResolvedJavaMethod getResolvedMethod() {
        return targetMethod;
    }

    public ResolvedJavaType getReceiverType() {
        return receiverType;
    }

    @Override
    public boolean shouldInline() {
        return getTargetMethod() != null && getTargetMethod().shouldBeInlined();
    }

    @Override
    public EnumSet<OptimizationFlag> getFlags() {
        return flags;
    }

    public int getSizeCost() {
        if (trivial) {
            return 0;
        }
        // A trivial callee costs nothing. Otherwise the size is estimated from the graph, passing
        // whether the receiver is not exact.
        return FrequencyUtil.estimateSize(getGraph(), !exactReceiver);
    }

    public int getNodeCount() {
        return getGraph().getNodeCount();
    }

    @Override
    public void inline(CoreProviders coreProviders, Consumer<InlineTarget> addedNodes, Consumer<InlineTarget> removedNode, Consumer<EconomicSet<Node>> modifiedNodes) {
        StructuredGraph graph = getGraph();
        // The location description is built only when tracing is enabled; otherwise the reason is
        // empty.
        String reason = getTreeProvider().isTraceEnabled() ? getLocation().describe() : "";
        InliningUtil.traceInlinedMethod(getInvoke(), getRootMethod(), true, getInvoke().callTarget().targetMethod(), reason);
        // During inlining, `replaceInlinedNodes` receives the map from callee nodes to their
        // copies. The set of inlined nodes that comes back is handed to `modifiedNodes`.
        EconomicSet<Node> inlined = InliningUtil.inlineForCanonicalization(getInvoke(), graph, true, targetMethod, replacements -> replaceInlinedNodes(addedNodes, replacements), reason, "PriorityInliningPhase", new CanonicalizerTool2(coreProviders));
        modifiedNodes.accept(inlined);
    }

    private void replaceInlinedNodes(Consumer<InlineTarget> addedNodes, UnmodifiableEconomicMap<Node, Node> replacements) {
        /*
         * Children move to their copied invoke; a child whose copied invoke is not alive is replaced by a
         * dead invoke node.
         */
        for (InlineTarget node : getSuccessors()) {
            // Dead-invoke children are unlinked from this node and deleted, and are not carried
            // into the caller.
            if (node instanceof DeadInvokeNode) {
                // Dead invoke nodes are dropped from the tree
                node.replaceAtPredecessor(null);
                node.safeDelete();
                continue;
            }

            assert node.getInvoke() != null;
            Node target = replacements.get(node.getInvoke().asNode());
            assert target != null;

            // A child whose copied invoke is alive is rebound to it and reported as added.
            // Otherwise a `DeadInvokeNode` with the same frequency, call-site nodes and tree nodes
            // takes the child's place and is reported instead.
            if (target.isAlive()) {
                node.updateInvoke((Invoke) target);
                addedNodes.accept(node);
            } else {
                DeadInvokeNode dead = getTreeProvider().add(
                        new DeadInvokeNode((Invoke) target, node.getFrequency(), node.getCallSite().getNodes(), node.getTreeNodes())
                );
                node.replaceAtPredecessor(dead);
                addedNodes.accept(dead);
            }
        }
    }

    public ResolvedJavaType getCallerType() {
        return callerType;
    }

    @Override
    public void reset() {
        super.reset();
        // Resets the cached graph entry as well as the inherited state.
        inliningPolicy.reset();
    }

    public List<TreeNode> getCallSiteInfo(Invoke invoke) {
        // With no recorded `TreeNode`, or no match for the invoke, the result is an empty list
        // rather than null.
        if (getTreeNodes().size() == 0) {
            return Collections.emptyList();
        }
        TreeNode treeNode = getTreeNodes().get(0);
        List<TreeNode> invokeInfo = getInlinedInfo(treeNode, invoke);
        if (invokeInfo == null) {
            return Collections.emptyList();
        }
        return invokeInfo;
    }

    private List<TreeNode> getInlinedInfo(TreeNode rootInlinedInfo, Invoke invoke) {
        NodeSourcePosition pos = invoke.asNode().getNodeSourcePosition();
        TreeNode invokeNode = findInlinedInfo(rootInlinedInfo, pos.getCaller());
        if (invokeNode == null) {
            return null;
        }
        // Returns the children of the matching `TreeNode` recorded at the invoke's own bytecode
        // index.
        return invokeNode.getChildren(pos.getBCI());
    }

    /**
     * Resolves the outermost caller first and then descends one frame at a time; a null caller
     * yields the given root. For example, if an invoke's caller chain is a single frame at bci 5
     * of the root method, the recursion returns the root, takes its children at bci 5, and returns
     * that node only if there is exactly one. Zero or several matches yield null.
     */
    private TreeNode findInlinedInfo(TreeNode treeNode, NodeSourcePosition caller) {
        if (caller != null) {
            TreeNode inlinedNode = findInlinedInfo(treeNode, caller.getCaller());
            if (inlinedNode == null) {
                return null;
            }
            List<TreeNode> children = inlinedNode.getChildren(caller.getBCI());
            if (children == null) {
                return null;
            } else if (children.size() == 1) {
                return children.get(0);
            } else {
                return null;
            }
        } else {
            return treeNode;
        }
    }
}

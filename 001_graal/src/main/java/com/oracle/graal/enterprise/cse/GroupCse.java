/*
 * Restructures a SimdGraph by turning each pending UnmatchedSimdGroup into a concrete group.
 * Broadcasts become a LaneExtractNode, groups fed by existing groups are reused or merged, and
 * bare ComponentNodes are split by the patterns on their parent chains into GroupNode or
 * ReinterpretGroup pieces. Groups holding input wrappers become an UnsupportedGroupNode. applyTo
 * works in rounds using graph marks: matchNewNodes processes the groups created since the last
 * round. Whenever new UnsupportedGroupNodes appear, handleCse gives them ExpandableGroup results
 * and may add fresh pending groups for the next round.
 */
package com.oracle.graal.enterprise.cse;

import com.oracle.graal.enterprise.matching.Match;
import com.oracle.graal.enterprise.matching.Pattern;
import com.oracle.graal.enterprise.matching.Replacement;
import com.oracle.graal.enterprise.patterns.PhiOp;
import com.oracle.graal.enterprise.simd2.ExpandableGroup;
import com.oracle.graal.enterprise.simd2.GroupMergeNode;
import com.oracle.graal.enterprise.simd2.GroupNode;
import com.oracle.graal.enterprise.simd2.InputWrapperNode;
import com.oracle.graal.enterprise.simd2.LaneExtractNode;
import com.oracle.graal.enterprise.simd2.ComponentNode;
import com.oracle.graal.enterprise.simd2.ReinterpretGroup;
import com.oracle.graal.enterprise.simd2.SimdComponent;
import com.oracle.graal.enterprise.simd2.SimdGraph;
import com.oracle.graal.enterprise.simd2.SimdGroup;
import com.oracle.graal.enterprise.simd2.SimdGroupOwner;
import com.oracle.graal.enterprise.simd2.UnmatchedSimdGroup;
import com.oracle.graal.enterprise.simd2.UnsupportedGroupNode;
import com.oracle.graal.enterprise.vectorcore.VectorCostModel;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.MapCursor;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.Graph;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeBitMap;
import org.graalvm.compiler.graph.NodeFlood;
import org.graalvm.compiler.graph.NodeMap;
import org.graalvm.compiler.graph.NodeUnionFind;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;

class GroupCse {

    /**
     * Taken from the block analysis provider; supplies the maximum vector length for shared
     * partitions and rates unary costs and group replacements.
     */
    private final VectorCostModel costModel;
    /**
     * Kept so handleCse can ask it for the size of each input wrapper.
     */
    private final BlockAnalysis phaseContext;

    /**
     * Index from input wrappers to the ExpandableGroup they are attached to, built once from a
     * snapshot, so groups added after construction are not seen.
     */
    protected class GroupLookup {

        protected final SimdGraph graph;
        protected final NodeMap<Node> nodeToGroup;

        public GroupLookup(SimdGraph graph) {
            this.graph = graph;
            nodeToGroup = new NodeMap<>(graph);
            // If a wrapper is attached to several groups, the last one iterated wins.
            for (ExpandableGroup group : graph.getNodes().filter(ExpandableGroup.class).snapshot()) {
                for (InputWrapperNode component : group.getComponents()) {
                    nodeToGroup.put(component, group);
                }
            }
        }

        /**
         * Returns the single ExpandableGroup that already covers every component, or null if a
         * component has no wrapper, a wrapper is not indexed, or components map to different
         * groups. For components wrapped by w1 and w2 that both map to group G the result is G; if
         * w2 mapped to H the result is null. An empty component list also gives null.
         */
        public ExpandableGroup findGroup(UnmatchedSimdGroup group) {
            ExpandableGroup result = null;
            for (SimdComponent component : group.getComponents()) {
                InputWrapperNode wrapper = null;
                if (component instanceof InputWrapperNode) {
                    wrapper = (InputWrapperNode) component;
                } else {
                    // A non-wrapper component is resolved through the first InputWrapperNode among
                    // its usages.
                    for (Node n : component.usages()) {
                        if (n instanceof InputWrapperNode) {
                            wrapper = (InputWrapperNode) n;
                            break;
                        }
                    }
                }
                if (wrapper == null) {
                    return null;
                }
                Node other = nodeToGroup.get(wrapper);
                if (other == null) {
                    return null;
                }
                // The first hit sets the candidate; every later hit must be that same group.
                if (result == null || result == other) {
                    result = (ExpandableGroup) other;
                } else {
                    return null;
                }
            }
            return result;
        }
    }

    GroupCse(BlockAnalysis phaseContext) {
        this.costModel = phaseContext.provider;
        this.phaseContext = phaseContext;
    }

    /**
     * Repeats matching and CSE until a round adds no nodes after matching. The mark taken before
     * matching limits the CSE trigger to UnsupportedGroupNodes created in this round; the mark
     * taken after matching makes the next round match only what handleCse added.
     */
    public void applyTo(SimdGraph graph) {
        DebugContext debug = graph.getDebug();
        try (DebugContext.Scope ignored = debug.scope("GroupBottomUpClosure")) {
            Graph.Mark previous = null;
            do {
                Graph.Mark matched = graph.getMark();
                matchNewNodes(graph, previous);
                previous = graph.getMark();
                if (graph.getNewNodes(matched).filter(UnsupportedGroupNode.class).isNotEmpty()) {
                    handleCse(phaseContext, costModel, graph);
                    debug.dump(DebugContext.DETAILED_LEVEL, graph, "after handleCSE");
                }
            } while (!previous.isCurrent());
        }
    }

    /**
     * processGroup may replace each visited group and add further nodes.
     */
    private void matchNewNodes(SimdGraph graph, Graph.Mark mark) {
        DebugContext debug = graph.getDebug();
        for (UnmatchedSimdGroup group : graph.getNewNodes(mark).filter(UnmatchedSimdGroup.class)) {
            processGroup(graph, group);
            debug.dump(DebugContext.DETAILED_LEVEL, graph, "after matching %s", group);
        }
    }

    /**
     * Gives each UnsupportedGroupNode without a result an ExpandableGroup. Usages sharing any
     * input wrapper form one partition, whose size is the sum of its distinct wrapper sizes. For
     * usages A with w1,w2 and B with w2,w3, each wrapper sized 4, the total is 12: with a limit of
     * 16 both attach to one group, with a limit of 8 each gets its own.
     */
    private static void handleCse(BlockAnalysis blockAnalysis, VectorCostModel costModel, final SimdGraph graph) {
        NodeUnionFind partitioning = new NodeUnionFind(graph);
        List<UnsupportedGroupNode> usages = graph.getNodes().filter(UnsupportedGroupNode.class).snapshot();
        for (UnsupportedGroupNode usage : usages) {
            for (InputWrapperNode component : usage.getComponents()) {
                // Joining a usage with each of its wrappers puts usages that share a wrapper under
                // one representative.
                partitioning.union(usage, component);
            }
        }
        NodeMap<Integer> totalSizeMap = new NodeMap<>(graph);
        // Marking wrappers counts a wrapper used by several usages only once in its partition
        // total.
        NodeBitMap visited = new NodeBitMap(graph);
        for (UnsupportedGroupNode usage : usages) {
            for (InputWrapperNode component : usage.getComponents()) {
                if (visited.isMarked(component)) {
                    continue;
                }
                visited.mark(component);

                Node representative = partitioning.find(component);
                int size = blockAnalysis.sizeOf(component);
                if (totalSizeMap.containsKey(representative)) {
                    totalSizeMap.put(representative, size + totalSizeMap.get(representative));
                } else {
                    totalSizeMap.put(representative, size);
                }
            }
        }
        NodeMap<ExpandableGroup> map = graph.createNodeMap();
        for (UnsupportedGroupNode usage : usages) {
            Node representative = partitioning.find(usage);
            // A partition that fits under the vector length shares one group, recorded under the
            // representative; otherwise the group is recorded only under this usage.
            Node key = totalSizeMap.get(representative) < costModel.getMaxVectorLength() ? representative : usage;
            ExpandableGroup predefined = map.get(key);
            if (predefined == null) {
                // A usage that already has a result reuses it; otherwise a new ExpandableGroup is
                // built around a new pending UnmatchedSimdGroup, which a later round of applyTo
                // matches.
                if (usage.getResult() != null) {
                    predefined = usage.getResult();
                } else {
                    UnmatchedSimdGroup pending = graph.add(new UnmatchedSimdGroup());
                    predefined = graph.add(new ExpandableGroup(pending));
                }
                // Only groups whose source is still unmatched are recorded for sharing, so later
                // usages never attach to an already matched group.
                if (predefined.getSource() instanceof UnmatchedSimdGroup) {
                    map.set(key, predefined);
                }
            }
            // The wrappers of each usage without a result are attached to the chosen group, so a
            // shared group collects the wrappers of every usage in its partition.
            if (usage.getResult() == null && predefined.getSource() instanceof UnmatchedSimdGroup) {
                usage.setResult(predefined);
                for (InputWrapperNode component : usage.getComponents()) {
                    predefined.attachComponent(component);
                }
            } else if (usage.getResult().getSource() instanceof UnmatchedSimdGroup && predefined.getSource() instanceof UnmatchedSimdGroup && usage.getResult() != predefined) {
                throw GraalError.shouldNotReachHere("conflicting CSE usages");
            }
        }
    }

    /**
     * Chooses how to turn one pending group into concrete nodes, or returns leaving it in place
     * when no rule applies. Broadcasts become a LaneExtractNode, wrapped inputs go through
     * GroupLookup, components owned by existing groups go to buildGroup, and components with no
     * owner go to partitionAndMerge.
     */
    private void processGroup(SimdGraph graph, UnmatchedSimdGroup group) {
        int size = group.getComponents().size();
        NodeBitMap groups = new NodeBitMap(graph);
        List<ComponentNode> leaves = new ArrayList<>(size);

        // A group of two or more lanes repeating one component is a broadcast; four lanes all
        // holding wrapper w become LaneExtractNode(input of w, 4).
        if (group.getComponents().size() > 1) {
            boolean unrollOfBroadcast = true;
            SimdComponent head = group.getComponents().get(0);
            for (int i = 1; unrollOfBroadcast && i < group.getComponents().size(); i++) {
                unrollOfBroadcast = (group.getComponents().get(i) == head);
            }
            if (unrollOfBroadcast && head instanceof InputWrapperNode) {
                SimdComponent input = ((InputWrapperNode) head).getInput();
                int lanes = group.getComponents().size();
                // Counted before the group is deleted, since deleting it drops those usages; if
                // the lanes were the wrapper's only usages, the wrapper is then replaced by its
                // input.
                boolean onlyUsedByGroup = head.getUsageCount() == lanes;
                group.replaceAndDelete(graph.add(new LaneExtractNode(input, lanes)));
                if (onlyUsedByGroup) {
                    head.replaceAndDelete(input);
                }
                return;
            }
        }

        // Reaching an InputWrapperNode ends the scan: the group becomes an UnsupportedGroupNode
        // unless an existing ExpandableGroup already covers all of it, in which case it is left as
        // is.
        for (SimdComponent component : group.getComponents()) {
            if (component instanceof InputWrapperNode) {
                GroupLookup lookup = new GroupLookup(graph);
                ExpandableGroup lookupGroup = lookup.findGroup(group);
                if (lookupGroup == null) {
                    wrapLeaves(graph, group);
                }
                return;
            } else {
                SimdGroupOwner matching = graph.findOwner(component);
                if (matching != null) {
                    groups.mark(matching.getGroup());

                } else if (component instanceof ComponentNode) {
                    leaves.add((ComponentNode) component);

                } else {
                    // A component that is neither owned by a group nor a ComponentNode leaves the
                    // group unmatched.
                    return;
                }
            }
        }

        // With no owning groups every lane is a plain ComponentNode, so the group is split by
        // match rules instead.
        if (groups.isEmpty()) {
            partitionAndMerge(graph, group);

        } else {
            // Floods forward over SimdGroup usages of the pending group; reaching one of the
            // owning input groups would form a cycle, which is allowed only through a GroupNode
            // whose rule is a PhiOp.
            NodeFlood groupUsages = new NodeFlood(graph);
            groupUsages.add(group);
            for (Node p : groupUsages) {
                for (Node usage : p.usages()) {
                    if (usage instanceof SimdGroup) {
                        if (groups.isMarked(usage) && !(usage instanceof GroupNode && ((GroupNode) usage).getMatchRule() instanceof PhiOp)) {
                            return;
                        }
                        groupUsages.add(usage);
                    }
                }
            }

            buildGroup(graph, group, groups, leaves);
        }
    }

    /**
     * Replaces the group by an UnsupportedGroupNode of input wrappers, reusing existing wrappers
     * and creating one for each other component.
     */
    private static void wrapLeaves(SimdGraph graph, UnmatchedSimdGroup group) {
        List<InputWrapperNode> components = new ArrayList<>(group.getComponents().size());
        for (SimdComponent component : group.getComponents()) {
            if (component instanceof InputWrapperNode) {
                components.add((InputWrapperNode) component);

            } else {
                InputWrapperNode wrapper = graph.add(new InputWrapperNode(component));
                // setInput after the redirect makes the wrapper read the original component
                // whatever the redirect changed.
                component.replaceAtUsages(wrapper);
                wrapper.setInput(component);
                components.add(wrapper);
            }
        }
        group.replaceAndDelete(graph.add(new UnsupportedGroupNode(components)));
    }

    /**
     * True only when both groups list the identical nodes in the same order; equal values held in
     * different nodes do not count.
     */
    private static boolean sameInputs(SimdGroup<?> a, SimdGroup<?> b) {
        int size = a.getComponents().size();
        if (size != b.getComponents().size()) {
            return false;
        }
        for (int i = 0; i < size; i++) {
            if (a.getComponents().get(i) != b.getComponents().get(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * With no leaves and a single input group listing the same components in order, that group is
     * reused. Otherwise, if the first lane is a ComponentNode and the cost model rates a unary
     * operation on its stamp across all lanes at exactly the lane count, a GroupMergeNode is built
     * over the input groups plus a group of the leaves. Returns null when neither applies, leaving
     * pending in place.
     */
    private SimdGroup<?> buildGroup(SimdGraph graph, UnmatchedSimdGroup pending, NodeBitMap inputs, List<ComponentNode> leaves) {
        SimdGroup<?> result = null;
        SimdGroup<?> pendingLeaves = null;

        if (!leaves.isEmpty()) {
            // Leaves with no owning group are gathered into one pending group so they can feed the
            // merge as one more input.
            pendingLeaves = graph.add(new UnmatchedSimdGroup(leaves));
        }

        if (pendingLeaves == null && inputs.count() == 1) {
            SimdGroup<?> dominator = (SimdGroup<?>) inputs.first();
            if (sameInputs(pending, dominator)) {
                result = dominator;
            }
        }

        if (result == null) {
            assert inputs.count() > 0;
            SimdComponent first = pending.getComponents().get(0);
            if (first instanceof ComponentNode) {
                Stamp stamp = ((ValueNode) ((ComponentNode) first).getValue()).stamp(NodeView.DEFAULT);
                // For a four-lane group the merge is built only when the reported cost is 4.
                if (costModel.getUnaryCost(stamp, pending.getComponents().size()) == pending.getComponents().size()) {
                    GroupMergeNode merge = graph.add(new GroupMergeNode(pending.getComponents()));
                    for (Node input : inputs) {
                        merge.getInputs().add((SimdGroup<?>) input);
                    }
                    if (pendingLeaves != null) {
                        merge.getInputs().add(pendingLeaves);
                    }
                    result = merge;
                }
            }
        }

        if (result != null) {
            pending.replaceAndDelete(result);
        }
        return result;
    }

    /**
     * Splits a group of plain ComponentNodes by match rule. Each rule on a lane's parent chain is
     * credited with that lane; the rule covering the most lanes is tried first, and on success its
     * lanes are swapped for the new group's and removed from the other rules. The pieces, plus a
     * group of leftovers, replace the original, directly when there is one piece or through a
     * GroupMergeNode.
     */
    private void partitionAndMerge(SimdGraph graph, UnmatchedSimdGroup group) {
        // Phase 1: build lookup of all rules
        for (SimdComponent component : group.getComponents()) {
            // Any null or non-ComponentNode lane stops the split.
            if (component == null || !(component instanceof ComponentNode)) {
                return;
            }
        }

        EconomicMap<Pattern, ArrayList<ComponentNode>> volume = EconomicMap.create();
        ArrayList<ComponentNode> remaining = new ArrayList<>((List<ComponentNode>) (List<?>) group.getComponents());
        for (SimdComponent component : group.getComponents()) {
            ComponentNode node = (ComponentNode) component;
            // Each rule's list holds the original lane, not the ancestor carrying the rule;
            // createGroupFor climbs back up to it.
            while (node != null) {
                Pattern rule = node.getMatchRule();
                if (!volume.containsKey(rule)) {
                    volume.put(rule, new ArrayList<>());
                }
                volume.get(rule).add((ComponentNode) component);
                node = node.getParent();
            }
        }

        // Phase 2: repeatedly try to build a sub-group for the rule
        //          that covers the most components
        ArrayList<SimdGroup> partitions = new ArrayList<>();
        while (!volume.isEmpty()) {
            Pattern maxRatedRule = null;
            MapCursor<Pattern, ArrayList<ComponentNode>> cursor = volume.getEntries();
            while (cursor.advance()) {
                // The strict comparison keeps the first-seen rule on ties. If rule R is on the
                // chains of c0, c1 and c2 and rule S only on c3's, R is tried before S.
                if (maxRatedRule == null || cursor.getValue().size() > volume.get(maxRatedRule).size()) {
                    maxRatedRule = cursor.getKey();
                }
            }
            // A failed attempt still drops the rule below, and no rules are added in this loop, so
            // each rule is tried at most once.
            SimdGroup<?> newGroup = createGroupFor(graph, maxRatedRule, volume.get(maxRatedRule));
            if (newGroup != null) {
                partitions.add(newGroup);
                ArrayList<ComponentNode> groupComponents = volume.get(maxRatedRule);
                mergeInto(groupComponents, newGroup.getComponents());
                remaining.removeAll(groupComponents);
                // Lanes now covered are removed from every other rule, and rules left with no
                // lanes are dropped.
                for (Pattern otherRule : volume.getKeys()) {
                    if (otherRule == maxRatedRule) {
                        continue;
                    }
                    ArrayList<ComponentNode> otherList = volume.get(otherRule);
                    otherList.removeAll(groupComponents);
                    if (otherList.size() == 0) {
                        volume.removeKey(otherRule);
                    }
                }
            }
            volume.removeKey(maxRatedRule);
        }

        if (remaining.size() == group.getComponents().size()) {
            // we didn't reduce the input set
            return;
        }

        if (remaining.size() > 0) {
            partitions.add(graph.add(new UnmatchedSimdGroup(remaining)));
        }
        if (partitions.size() == 1) {
            group.replaceAndDelete(partitions.get(0));
        } else {
            // The merge lists lanes piece by piece: pieces of three and one lanes give lanes 0-2
            // from the first and lane 3 from the second.
            ArrayList<SimdComponent> allMergeComponents = new ArrayList<>();
            for (SimdGroup<?> sub : partitions) {
                allMergeComponents.addAll(sub.getComponents());
            }
            GroupMergeNode merge = graph.add(new GroupMergeNode(allMergeComponents));
            for (SimdGroup<?> sub : partitions) {
                merge.getInputs().add(sub);
            }
            group.replaceAndDelete(merge);
        }
    }

    /**
     * Builds a group for the lanes listed under one rule, or returns null. A single lane becomes a
     * ReinterpretGroup unless its value is a ConstantNode. Otherwise each lane is lifted to the
     * ancestor carrying the rule and cast to the rule's match type, and the matches go to
     * matchGroup; a non-null Replacement becomes a GroupNode over those ancestors with callbacks
     * bound.
     */
    @SuppressWarnings("unchecked")
    private <M extends Match> SimdGroup<? extends SimdComponent> createGroupFor(SimdGraph graph, Pattern<M> patternFunction, List<ComponentNode> componentNodes) {
        int size = componentNodes.size();
        if (componentNodes.size() == 1) {
            ComponentNode value = componentNodes.get(0);
            if (value.getValue() instanceof ConstantNode) {
                return null;
            }
            return graph.add(new ReinterpretGroup(value));
        }

        ArrayList<ComponentNode> matchedPresuccessor = new ArrayList<>(size);
        ArrayList<M> matchedPattern = new ArrayList<>(size);
        for (ComponentNode value : componentNodes) {
            // The rule is on each lane's chain because the lists were built from those chains.
            while ((Pattern<M>) value.getMatchRule() != patternFunction) {
                value = value.getParent();
            }
            M match = patternFunction.cast(value.getPattern());
            // One lane whose pattern does not cast abandons the whole group.
            if (match == null) {
                return null;
            }
            matchedPresuccessor.add(value);
            matchedPattern.add(match);
        }

        Replacement replacement = patternFunction.matchGroup(matchedPattern, costModel);
        if (replacement != null) {
            GroupNode groupNode = graph.add(new GroupNode(replacement, matchedPresuccessor));
            groupNode.bindCallbacks();
            return groupNode;
        }

        return null;
    }

    /**
     * Swaps each original lane, by index, for the new group's component: usages move to the new
     * component, then the old lane's parent chain is deleted, except that the new component, if
     * found on it, is kept and cut loose from its parent.
     */
    private static void mergeInto(List<? extends SimdComponent> predecessors, List<? extends SimdComponent> succecessors) {
        assert predecessors.size() == succecessors.size();
        for (int c = 0; c < succecessors.size(); c++) {
            ComponentNode succ = (ComponentNode) succecessors.get(c);
            ComponentNode pred = (ComponentNode) predecessors.get(c);

            // Usages are moved first so the old lane has none left when it is deleted.
            if (pred != succ) {
                pred.replaceAtUsages(succ);
            }

            // Nodes below and above the surviving node are deleted alike; only the node equal to
            // succ remains.
            while (pred != null) {
                if (pred == succ) {
                    // keep the surviving node and detach it from the rest of the chain
                    pred = pred.getParent();
                    succ.setParent(null);

                } else {
                    ComponentNode parent = pred.getParent();
                    pred.safeDelete();
                    pred = parent;
                }
            }
        }
    }
}

/*
 * Drives SIMD vectorization of a scheduled graph one block at a time. After scheduling with
 * LATEST_OUT_OF_LOOPS, each block that passes a relevance filter gets its own SimdGraph, which the
 * read eliminator, vector planner, store combiner and the grouping helpers here fill with
 * components and groups. Cleanup passes then resolve CSE placeholders, turn merges of adjacent
 * loads into load groups, and delete unmatched or unused nodes. vectorizeNodes first checks that
 * every remaining group is of an accepted kind. Only then does it lower all groups through
 * GroupIterable, rewire scalar usages to the vector results in reverse creation order, and record
 * new nodes in the current block.
 */
package com.oracle.graal.enterprise.cse;

import com.oracle.graal.enterprise.vectorplugins.IntrinsicNode;
import com.oracle.graal.enterprise.vectorplugins.VectorStamp;
import com.oracle.graal.enterprise.simd2.SimdGraph;
import com.oracle.graal.enterprise.simd2.SimdGroup;
import com.oracle.graal.enterprise.simd2.ReinterpretGroup;
import com.oracle.graal.enterprise.simd2.SimdStoreGroup;
import com.oracle.graal.enterprise.simd2.NodeComponent;
import com.oracle.graal.enterprise.simd2.UnmatchedSimdGroup;
import com.oracle.graal.enterprise.simd2.ExpandableGroup;
import com.oracle.graal.enterprise.simd2.SimdComponent;
import com.oracle.graal.enterprise.simd2.InputWrapperNode;
import com.oracle.graal.enterprise.simd2.LoadGroupNode;
import com.oracle.graal.enterprise.simd2.ComponentNode;
import com.oracle.graal.enterprise.simd2.GroupNode;
import com.oracle.graal.enterprise.simd2.GroupMergeNode;
import com.oracle.graal.enterprise.simd2.UnsupportedGroupNode;
import com.oracle.graal.enterprise.simd2.ReduceNode;
import com.oracle.graal.enterprise.simd2.LaneExtractNode;
import com.oracle.graal.enterprise.vectorcore.VectorCostModel;
import com.oracle.graal.enterprise.vectorcore.VectorizingLoweringProvider;
import com.oracle.graal.enterprise.matching.Pattern;
import com.oracle.graal.enterprise.matching.Transform;
import com.oracle.graal.enterprise.patterns.PhiOp;
import com.oracle.graal.enterprise.memory.ExtraInputsNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.function.Function;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.EconomicSet;
import org.graalvm.collections.MapCursor;
import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.core.common.type.VoidStamp;
import org.graalvm.compiler.debug.CounterKey;
import org.graalvm.compiler.debug.DebugCloseable;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.debug.DebugDumpScope;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.debug.TimerKey;
import org.graalvm.compiler.graph.Graph;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeBitMap;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.NodeMap;
import org.graalvm.compiler.graph.NodeWorkList;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodes.AbstractMergeNode;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.LogicNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.ValuePhiNode;
import org.graalvm.compiler.nodes.calc.IntegerEqualsNode;
import org.graalvm.compiler.nodes.cfg.Block;
import org.graalvm.compiler.nodes.cfg.ControlFlowGraph;
import org.graalvm.compiler.nodes.memory.AbstractWriteNode;
import org.graalvm.compiler.options.OptionKey;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.schedule.SchedulePhase;
import org.graalvm.compiler.phases.tiers.MidTierContext;

/**
 * The main driver class for SIMD vectorization. Creates a {@link SimdGraph} for every
 * {@link Block BasicBlock} and runs all subphases of SIMD vectorization:
 * <ol>
 *     <li> Find {@link LoadGroupNode LoadGroupNodes} with {@link ReadElimination#eliminate(SimdGraph, Block)} </li>
 *     <li> Find pattern matched {@link ComponentNode ComponentNodes} with
 *     {@link VectorPlanner#planBlock(SimdGraph, Block)}</li>
 *     <li> Find {@link SimdStoreGroup StoreGroupNodes} with
 *     {@link StoreCombiner#scanRegion(SimdGraph, Block)}</li>
 *     <li> Group unused single components with {@link #findSingleReduceNodes(SimdGraph)} </li>
 *     <li> Try to combine pattern-matched vectors that perform reductions with
 *     {@link #groupReductions(SimdGraph, VectorCostModel)} </li>
 *     <li> Try to combine pattern-matched vectors that carry-over values in loops with
 *     {@link #groupLoopPhis(SimdGraph, VectorCostModel)} </li>
 *     <li> Group components bottom-up via
 *     {@link GroupCse#applyTo(SimdGraph)} </li>
 *     <li> Resolve CSE nodes with
 *     {@link #resolveCseNodes(SimdGraph)} </li>
 *     <li> Promote {@link GroupMergeNode}s of loads to
 *     {@link #promotePermutationsToLoadGroups(BlockAnalysis, SimdGraph, ReadElimination)
 *     LoadGroups} </li>
 *     <li> Purge unmatched nodes with
 *     {@link #purgeUnmatchedNodes(SimdGraph)} </li>
 *     <li> Remove unused components with
 *     {@link #removeUnusedComponents(SimdGraph)} </li>
 *     <li> Vectorize the graph via a
 *     {@link SimdGroup#lower SIMD pass}
 *     </li>
 * </ol>
 */
public class SimdVectorizationPhase extends BasePhase<MidTierContext> {
    /**
     * Each timer measures one subphase in vectorizeBlocks. They are started in try-with-resources,
     * so timing stops even when a subphase throws.
     */
    private static final TimerKey loadGroupTimer = DebugContext.timer("SIMDVectorization.LoadGroupTime");
    private static final TimerKey matchComponentTimer = DebugContext.timer("SIMDVectorization.MatchComponentTime");
    private static final TimerKey storeGroupTimer = DebugContext.timer("SIMDVectorization.StoreGroupTime");
    private static final TimerKey singleReductionTimer = DebugContext.timer("SIMDVectorization.SingleReductionTime");
    private static final TimerKey groupReductionTimer = DebugContext.timer("SIMDVectorization.GroupReductionTime");
    private static final TimerKey groupLoopPhiTimer = DebugContext.timer("SIMDVectorization.GroupLoopPhiTime");
    private static final TimerKey groupBottomUpTimer = DebugContext.timer("SIMDVectorization.GroupBottomUpTime");
    private static final TimerKey resolveCseTimer = DebugContext.timer("SIMDVectorization.ResolveCSETime");
    private static final TimerKey promotePermutationsTimer = DebugContext.timer("SIMDVectorization.PromotePermutationsToLoadGroupsTime");
    private static final TimerKey purgeUnmatchedTimer = DebugContext.timer("SIMDVectorization.PurgeUnmatchedTime");
    private static final TimerKey removeUnusedComponentTimer = DebugContext.timer("SIMDVectorization.RemoveUnusedComponentTime");
    private static final TimerKey vectorizeInstructionTimer = DebugContext.timer("SIMDVectorization.VectorizeInstructionTime");
    /**
     * Incremented once for each SimdGroup handed to createVector in the first lowering loop of
     * vectorizeNodes, counting every group of a block that passed the acceptance check.
     */
    private static final CounterKey vectorizationCounter = DebugContext.counter("SIMDVectorization");

    /**
     * Runs the whole vectorization subphases on the provided graph
     * @param graph A {@link StructuredGraph} which to vectorize
     * @param context A provided {@link MidTierContext}
     */
    public void vectorize(StructuredGraph graph, MidTierContext context) {
        // The lowerer is cast unconditionally, so a lowering provider that is not a
        // VectorizingLoweringProvider fails here with a ClassCastException. A null cost model
        // makes the whole phase do nothing.
        VectorCostModel costModel = ((VectorizingLoweringProvider) context.getLowerer()).getCostModel();
        if (costModel != null) {
            // BlockAnalysis is built from graph.getLastSchedule(), so the schedule must be
            // computed before it is created.
            SchedulePhase schedulePhase = new SchedulePhase(SchedulePhase.SchedulingStrategy.LATEST_OUT_OF_LOOPS);
            schedulePhase.apply(graph, false);
            BlockAnalysis blockAnalysis = new BlockAnalysis(costModel, graph.getLastSchedule().getCFG(), graph.getLastSchedule(), context);
            // Postdominators are computed once on the shared CFG, before any block is processed.
            blockAnalysis.cfg.computePostdominators();
            vectorizeBlocks(graph, blockAnalysis);
        }
    }

    private void vectorizeBlocks(StructuredGraph graph, BlockAnalysis blockAnalysis) {
        DebugContext debug = graph.getDebug();
        ControlFlowGraph cfg = blockAnalysis.cfg;
        // The same window size option configures both the read eliminator and the store combiner.
        // All helper objects are created once and reused for every block.
        ReadElimination readElimination = new ReadElimination(blockAnalysis, VectorizationOptions.SIMDVectorizationWindowSize.getValue(graph.getOptions()));
        VectorPlanner planner = new VectorPlanner(blockAnalysis);
        StoreCombiner storeCombiner = new StoreCombiner(blockAnalysis, VectorizationOptions.SIMDVectorizationWindowSize.getValue(graph.getOptions()));
        GroupCse groupCse = new GroupCse(blockAnalysis);
        // This is the union of the node classes that appear in any supported pattern; the
        // relevance filter below tests against it.
        EconomicSet<NodeClass<?>> allDepNodeClasses = EconomicSet.create();
        Pattern[] allDep = blockAnalysis.provider.getSupportedOps();
        for (Pattern np : allDep) {
            for (NodeClass<?> nc : np.getNodeClasses()) {
                allDepNodeClasses.add(nc);
            }
        }

        for (Block block : cfg.getBlocks()) {
            if (blockAnalysis.isVectorizableBlock(block)) {
                continue;
            }
            // With SIMDVectorizationDirectLoadStore set, every block reaching this point is
            // processed without the filter.
            boolean relevantBlock = VectorizationOptions.SIMDVectorizationDirectLoadStore.getValue(graph.getOptions());
            if (!relevantBlock) {
                // Only blocks with at least two nodes of the same supported node class are considered
                EconomicSet<NodeClass<?>> seen = EconomicSet.create(allDep.length);
                // Example: a block holding two nodes of the same supported class becomes relevant
                // at the second one. A block in which each supported class appears at most once,
                // or which holds only unsupported nodes, is skipped.
                for (Node n : blockAnalysis.nodesIn(block)) {
                    NodeClass<? extends Node> nClass = n.getNodeClass();
                    if (!allDepNodeClasses.contains(nClass)) {
                        continue;
                    }
                    if (seen.contains(nClass)) {
                        relevantBlock = true;
                        break;
                    } else {
                        seen.add(nClass);
                    }
                }
            }
            if (!relevantBlock) {
                continue;
            }
            // The planner is shared across blocks. Resetting it makes getMemorySeen and
            // getPhiSeen below describe only the current block.
            planner.reset();

            // Each relevant block gets a fresh SimdGraph, so the groups found in one block are not
            // carried over to the next.
            SimdGraph simdGraph = new SimdGraph(graph);
            // The scope exposes the SimdGraph to debug dumps. Any failure in a subphase is passed
            // to debug.handle, and the exception it returns is rethrown.
            try (DebugContext.Scope s = debug.scope("SIMDVectorization", new DebugDumpScope("SIMD DFG"), simdGraph)) {
                try (DebugCloseable t0 = loadGroupTimer.start(debug)) {
                    readElimination.eliminate(simdGraph, block);
                }
                debug.dump(4, simdGraph, "After findLoadGroups on block %d", block.getId());
                try (DebugCloseable t1 = matchComponentTimer.start(debug)) {
                    planner.planBlock(simdGraph, block);
                }
                debug.dump(4, simdGraph, "After matchComponents on block %d", block.getId());
                try (DebugCloseable t2 = storeGroupTimer.start(debug)) {
                    storeCombiner.scanRegion(simdGraph, block);
                }
                debug.dump(4, simdGraph, "After findStoreGroups on block %d", block.getId());
                // Grouping single unused components is opt-in through SIMDVectorizationSingletons.
                if (VectorizationOptions.SIMDVectorizationSingletons.getValue(graph.getOptions())) {
                    try (DebugCloseable t3 = singleReductionTimer.start(debug)) {
                        findSingleReduceNodes(simdGraph);
                    }
                    debug.dump(4, simdGraph, "After findSingleReduceNodes on block %d", block.getId());
                }
                // Reduction grouping runs only when the planner's memory flag is set for this
                // block, and loop-phi grouping only when its phi flag is set.
                if (planner.getMemorySeen()) {
                    try (DebugCloseable t4 = groupReductionTimer.start(debug)) {
                        groupReductions(simdGraph, blockAnalysis.provider);
                    }
                    debug.dump(4, simdGraph, "After groupReductions on block %d", block.getId());
                }
                if (planner.getPhiSeen()) {
                    try (DebugCloseable t5 = groupLoopPhiTimer.start(debug)) {
                        groupLoopPhis(simdGraph, blockAnalysis.provider);
                    }
                    debug.dump(4, simdGraph, "After groupLoopPhis on block %d", block.getId());
                }
                // resolveCseNodes below works on the UnsupportedGroupNodes that are present after
                // this step.
                try (DebugCloseable t6 = groupBottomUpTimer.start(debug)) {
                    groupCse.applyTo(simdGraph);
                }
                debug.dump(4, simdGraph, "After groupBottomUp on block %d", block.getId());
                try (DebugCloseable t7 = resolveCseTimer.start(debug)) {
                    resolveCseNodes(simdGraph);
                }
                debug.dump(4, simdGraph, "After resolveCSENodes on block %d", block.getId());
                try (DebugCloseable t8 = promotePermutationsTimer.start(debug)) {
                    promotePermutationsToLoadGroups(blockAnalysis, simdGraph, readElimination);
                }
                debug.dump(4, simdGraph, "After promotePermutationsToLoadGroups on block %d", block.getId());
                // Purging runs after promotion, so load merges already turned into LoadGroupNodes
                // survive if they are used, while unused load groups are removed.
                try (DebugCloseable t8 = purgeUnmatchedTimer.start(debug)) {
                    purgeUnmatchedNodes(simdGraph);
                }
                debug.dump(4, simdGraph, "After purgeUnmatched on block %d", block.getId());
                // Components left without usages by the purge are deleted here, before any
                // lowering takes place.
                try (DebugCloseable t9 = removeUnusedComponentTimer.start(debug)) {
                    removeUnusedComponents(simdGraph);
                }
                graph.getDebug().dump(4, simdGraph, "After removeUnusedComponents on block %d", block.getId());
                try (DebugCloseable t10 = vectorizeInstructionTimer.start(debug)) {
                    vectorizeNodes(graph, blockAnalysis, simdGraph, blockAnalysis.provider, block, debug);
                }
            } catch (Throwable e) {
                throw debug.handle(e);
            }
        }
    }

    /**
     * Returns the component at index i, looking through one InputWrapperNode. Anything that is not
     * a ComponentNode after unwrapping throws a ClassCastException.
     */
    private static ComponentNode unwrapComponent(List<SimdComponent> components, int i) {
        SimdComponent load = components.get(i);
        if (load instanceof InputWrapperNode) {
            load = ((InputWrapperNode) load).getInput();
        }
        return (ComponentNode) load;
    }

    /**
     * Replaces a GroupMergeNode whose inputs are all LoadGroupNodes with a single LoadGroupNode.
     * This requires that lanes read consecutive elements from the same base with matching
     * locations, that every lane's block dominates all blocks using the first value, and that the
     * provider accepts that element count. Failing any check leaves the merge untouched through
     * continue outer.
     */
    private static void promotePermutationsToLoadGroups(BlockAnalysis blockAnalysis, SimdGraph simdGraph, ReadElimination readElimination) {
        outer:
        for (GroupMergeNode permuteNode : simdGraph.getNodes().filter(GroupMergeNode.class)) {
            boolean allLoads = true;
            for (Node input : permuteNode.getInputs()) {
                if (!(input instanceof LoadGroupNode)) {
                    allLoads = false;
                    break;
                }
            }
            if (!allLoads) {
                continue;
            }
            List<SimdComponent> components = permuteNode.getComponents();
            // The element size comes from the first component's stamp and is used for every
            // adjacency test between neighbouring lanes.
            Node firstValue = unwrapComponent(components, 0).getValue();
            Stamp stamp = ((ValueNode) firstValue).stamp(NodeView.DEFAULT);
            int elementSize = blockAnalysis.getProvider().getElementSize(stamp);
            // loadBlocks collects the block of every lane's load and is passed to createCleanup.
            // usageBlocks holds only the blocks of the first value's usages.
            EconomicSet<Block> loadBlocks = EconomicSet.create();
            loadBlocks.add(blockAnalysis.blockOf(firstValue));
            EconomicSet<Block> usageBlocks = EconomicSet.create();
            for (Node use : firstValue.usages()) {
                usageBlocks.add(blockAnalysis.blockOf(use));
            }
            for (int i = 1; i < components.size(); i++) {
                LoadComponent lhsPattern = (LoadComponent) unwrapComponent(components, i - 1).getPattern();
                LoadComponent rhsPattern = (LoadComponent) unwrapComponent(components, i).getPattern();
                // Example: with elementSize 4, lanes at offsets 16 and 20 on the same base are
                // adjacent. Lanes at 16 and 24 are not, and that aborts this merge.
                boolean isAdjacent = lhsPattern.getBase() == rhsPattern.getBase() && lhsPattern.getLocation().getOffset() + elementSize == rhsPattern.getLocation().getOffset();
                if (!isAdjacent || !lhsPattern.getLocation().matches(rhsPattern.getLocation())) {
                    continue outer;
                }
                Block componentBlock = blockAnalysis.blockOf(unwrapComponent(components, i).getValue());
                for (Block usageBlock : usageBlocks) {
                    // A block dominates usageBlock when it is no deeper in the dominator tree and
                    // walking up by the depth difference reaches it. For example, depths 2 and 5
                    // test usageBlock.getDominator(3).
                    boolean dom = componentBlock.getDominatorDepth() <= usageBlock.getDominatorDepth() &&
                                    usageBlock.getDominator(usageBlock.getDominatorDepth() - componentBlock.getDominatorDepth()) == componentBlock;
                    if (!dom) {
                        continue outer;
                    }
                }
                loadBlocks.add(componentBlock);
            }
            // The provider must report exactly components.size() for this count; otherwise the
            // merge stays as it is.
            if (blockAnalysis.getProvider().getElementSizeForCount(stamp, components.size()) != components.size()) {
                continue;
            }
            // The new group receives the unwrapped ComponentNodes in lane order and then takes
            // over the merge's usages.
            LoadGroupNode loadGroupNode = simdGraph.add(readElimination.createCleanup(loadBlocks));
            for (int i = 0; i < components.size(); i++) {
                loadGroupNode.getComponents().add(unwrapComponent(components, i));
            }
            permuteNode.replaceAndDelete(loadGroupNode);
        }
    }

    /**
     * Finds chains of components matched by the same Transform, where each link's single
     * same-pattern usage is the next link. For each chain of at least two that the Transform
     * accepts under the cost model, it adds a ReduceNode. Operands from outside the chain are
     * gathered into one UnmatchedSimdGroup that feeds that ReduceNode.
     */
    private static void groupReductions(SimdGraph simdGraph, VectorCostModel vcm) {
        outer:
        for (SimdComponent first : simdGraph.getComponentMap().getValues()) {
            if (!(first instanceof ComponentNode) || !(((ComponentNode) first).getMatchRule() instanceof Transform)) {
                // Only components matched by a transform can start a chain
                continue;
            }
            ComponentNode root = (ComponentNode) first;
            Pattern pattern = root.getMatchRule();
            for (Node lhsToTest : root.inputs()) {
                if (lhsToTest instanceof ComponentNode && ((ComponentNode) lhsToTest).getMatchRule() == pattern) {
                    // An input matches the same pattern, so this is not the root of the chain
                    continue outer;
                }
            }
            // push inserts at the head, so the finished list runs from the last link back to the
            // root, and opsChain keeps that same order.
            LinkedList<ComponentNode> chain = new LinkedList<>();
            chain.push(root);
            ComponentNode biggestChild;
            // Growth stops when a node has no same-pattern usage, or two or more of them, because
            // biggestChild is null in both cases.
            growChain:
            for (ComponentNode current = root; current != null; current = biggestChild) {
                // Follow the only usage that matches the same pattern
                biggestChild = null;
                for (Node candidate : current.usages()) {
                    if (candidate instanceof ComponentNode && ((ComponentNode) candidate).getMatchRule() == pattern) {
                        if (biggestChild != null) {
                            biggestChild = null;
                            break;
                        }
                        biggestChild = (ComponentNode) candidate;
                    }
                }
                if (biggestChild != null) {
                    // A child fed by another same-pattern component besides current would join two
                    // chains, so growth stops without adding it.
                    for (Node input : biggestChild.inputs()) {
                        if (input instanceof ComponentNode && input != current && ((ComponentNode) input).getMatchRule() == pattern) {
                            break growChain;
                        }
                    }
                    chain.push(biggestChild);
                }
            }
            // Example: root a feeds b and b feeds c, each with one same-pattern usage. This gives
            // the chain [c, b, a]; a root with no such usage leaves a chain of one, which is
            // ignored.
            if (chain.size() > 1) {
                List<Node> opsChain = new LinkedList<>();
                chain.forEach(c -> opsChain.add(c.getValue()));
                if (((Transform) pattern).isApplicable(vcm, opsChain)) {
                    UnmatchedSimdGroup inputs = simdGraph.add(new UnmatchedSimdGroup());
                    for (ComponentNode c : chain) {
                        for (Node input : c.inputs()) {
                            // Links of the chain are themselves excluded, so only operands coming
                            // from outside the chain feed the input group.
                            if (input instanceof SimdComponent && !(input instanceof ComponentNode && ((ComponentNode) input).getMatchRule() == pattern)) {
                                inputs.addComponent((SimdComponent) input);
                            }
                        }
                    }
                    simdGraph.add(new ReduceNode((Transform) pattern, chain)).addInput(inputs);
                }
            }
        }
    }

    /**
     * Returns false when some operation reaches another PhiOp-matched component through usages
     * that are not SimdGroups; otherwise returns true. The visited map is shared across
     * operations, so a node reached from an earlier operation is not traversed again, but the
     * PhiOp test still applies each time it is seen as a usage. Non-group usages are cast to
     * SimdComponent.
     */
    private static boolean hasNoExternalPhiUse(SimdGraph simdGraph, ArrayList<ComponentNode> operations) {
        NodeBitMap visited = new NodeBitMap(simdGraph);
        for (ComponentNode c : operations) {
            Deque<Node> workQueue = new LinkedList<>();
            workQueue.push(c);
            visited.mark(c);
            while (!workQueue.isEmpty()) {
                SimdComponent current = (SimdComponent) workQueue.pop();
                for (Node usage : current.usages()) {
                    if (!(usage instanceof SimdGroup)) {
                        if (!visited.isMarked(usage)) {
                            // Follow usages that are not groups
                            workQueue.push((SimdComponent) usage);
                            visited.mark(usage);
                        }
                        // The starting component itself is ignored, so a phi fails only when a
                        // different PhiOp component depends on it.
                        if (usage != c && usage instanceof ComponentNode && ((ComponentNode) usage).getMatchRule() instanceof PhiOp) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Groups PhiOp components that share a merge node and the same PhiOp into UnmatchedSimdGroups
     * sized to the vector length for their stamp. It does so only when there are at least two of
     * them and hasNoExternalPhiUse holds.
     */
    private static void groupLoopPhis(SimdGraph simdGraph, VectorCostModel vcm) {
        // Collect all PhiOps by their merge blocks
        EconomicMap<AbstractMergeNode, EconomicMap<Pattern, ArrayList<ComponentNode>>> phiNodes = EconomicMap.create();
        for (SimdComponent c : simdGraph.getComponentMap().getValues()) {
            if (!(c instanceof ComponentNode)) {
                continue;
            }
            ComponentNode component = (ComponentNode) c;
            if (!(component.getMatchRule() instanceof PhiOp)) {
                continue;
            }
            PhiOp phiOp = (PhiOp) component.getMatchRule();
            // Each PhiOp component's value is cast to ValuePhiNode, and its merge is the first
            // grouping key.
            AbstractMergeNode block = ((ValuePhiNode) component.getValue()).merge();
            if (!phiNodes.containsKey(block)) {
                phiNodes.put(block, EconomicMap.create());
            }
            if (!phiNodes.get(block).containsKey(phiOp)) {
                phiNodes.get(block).put(phiOp, new ArrayList<>());
            }
            phiNodes.get(block).get(phiOp).add(component);
        }
        MapCursor<AbstractMergeNode, EconomicMap<Pattern, ArrayList<ComponentNode>>> c = phiNodes.getEntries();
        while (c.advance()) {
            MapCursor<Pattern, ArrayList<ComponentNode>> phiOps = c.getValue().getEntries();
            while (phiOps.advance()) {
                if (phiOps.getValue().size() > 1 && hasNoExternalPhiUse(simdGraph, phiOps.getValue())) {
                    ArrayList<ComponentNode> nodes = phiOps.getValue();
                    // The length comes from the stamp of the first node of the first component and
                    // is applied to the whole list.
                    int expectedLength = vcm.getVectorLength(((ValuePhiNode) phiOps.getValue().get(0).getNodes().get(0)).stamp(NodeView.DEFAULT));
                    if (expectedLength > 1) {
                        // Example: five phis with a length of 4 give one group of four and a
                        // trailing group of one. A length of 1 or less creates no groups.
                        for (int i = 0; i < nodes.size(); i += expectedLength) {
                            UnmatchedSimdGroup group = simdGraph.add(new UnmatchedSimdGroup());
                            for (int j = 0; j < expectedLength && j + i < nodes.size(); j++) {
                                group.addComponent(nodes.get(i + j));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Wraps each ComponentNode in its own UnmatchedSimdGroup when it has no usages and its width
     * is smaller than its number of nodes. For example, width 1 with three nodes qualifies, but
     * width 3 with three nodes does not.
     */
    private static void findSingleReduceNodes(SimdGraph simdGraph) {
        for (ComponentNode reduceNode : simdGraph.getNodes().filter(ComponentNode.class)) {
            if (!(!reduceNode.usages().isEmpty() || reduceNode.getWidth() >= reduceNode.getNodes().size())) {
                simdGraph.add(new UnmatchedSimdGroup(Collections.singletonList(reduceNode)));
            }
        }
    }

    /**
     * For each UnsupportedGroupNode whose components equal those of its ExpandableGroup result,
     * the node is replaced by the group's source. The group is then deleted once nothing uses it;
     * nodes with differing components are kept.
     */
    private static void resolveCseNodes(SimdGraph simdGraph) {
        for (UnsupportedGroupNode node : simdGraph.getNodes().filter(UnsupportedGroupNode.class)) {
            ExpandableGroup group = node.getResult();
            if (node.getComponents().equals(group.getComponents())) {
                node.replaceAndDelete(group.getSource());
                if (group.hasNoUsages()) {
                    group.safeDelete();
                }
            }
        }
    }

    /**
     * Deletes unmatched groups, NodeComponents, unused ReinterpretGroups and unused
     * LoadGroupNodes, together with everything that uses them and any input left without a live
     * usage. Nodes are first only marked deleted, so the liveness test on inputs sees the whole
     * removal set; safeDelete runs on all of them afterwards.
     */
    private static void purgeUnmatchedNodes(SimdGraph simdGraph) {
        // Purge everything that is not part of a proper SimdGroup, including
        // NodeComponents
        NodeWorkList nodesToRemove = simdGraph.createNodeWorkList();
        nodesToRemove.addAll(simdGraph.getNodes().filter(UnmatchedSimdGroup.class));
        nodesToRemove.addAll(simdGraph.getNodes().filter(NodeComponent.class));

        for (Node n : simdGraph.getNodes().filter(ReinterpretGroup.class)) {
            if (!n.hasUsages() && n.isAlive()) {
                nodesToRemove.add(n);
            }
        }

        for (LoadGroupNode loadGroup : simdGraph.getNodes().filter(LoadGroupNode.class)) {
            if (!loadGroup.hasUsages()) {
                nodesToRemove.add(loadGroup);
            }
        }

        // The worklist grows while it is iterated. Usages of a removed node, and inputs whose
        // usages are all marked deleted, are appended and processed in turn.
        for (Node remove : nodesToRemove) {
            remove.markDeleted();
            if (remove.hasUsages()) {
                nodesToRemove.addAll(remove.usages());
            }
            // An input stays only if at least one of its usages is still alive. For example, an
            // input used by nothing but this node is queued as well.
            for (Node input : remove.inputs()) {
                if (input.isAlive()) {
                    boolean safe = false;
                    // We can safely additionally remove all inputs that will now have no usages
                    // left
                    for (Node inputUsage : input.usages()) {
                        if (inputUsage.isAlive()) {
                            safe = true;
                            break;
                        }
                    }
                    if (!safe) {
                        nodesToRemove.add(input);
                    }
                }
            }
        }
        for (Node remove : nodesToRemove) {
            remove.safeDelete();
        }
    }

    /**
     * Deletes every SimdComponent without usages. The node event listener queues any node whose
     * usages drop to zero during these deletions, so removal cascades through inputs until the
     * worklist is empty.
     */
    private static void removeUnusedComponents(SimdGraph simdGraph) {
        NodeWorkList unused = simdGraph.createNodeWorkList();
        unused.addAll(simdGraph.getNodes().filter(SimdComponent.class).filter(node -> node.usages().isEmpty()));
        try (Graph.NodeEventScope nes = simdGraph.trackNodeEvents(new Graph.NodeEventListener() {
            @Override
            public void usagesDroppedToZero(Node node) {
                unused.add(node);
            }
        })) {
            for (Node n : unused) {
                n.safeDelete();
            }
        }
    }

    /**
     * Works in three stages. First, a check abandons the whole block, with the graph unchanged, if
     * any group is of an unaccepted kind or a GroupMergeNode fails the cost checks. Then every
     * group is lowered through GroupIterable, and finally scalar usages are rewired to the vector
     * results. costModel is the provider passed in by vectorizeBlocks.
     */
    private void vectorizeNodes(StructuredGraph graph, BlockAnalysis blockAnalysis, SimdGraph simdGraph, VectorCostModel costModel, Block block, DebugContext debug) {
        // Check if all GroupNodes could be vectorized
        for (SimdGroup<? extends SimdComponent> sg : simdGraph.getNodes().filter(SimdGroup.class)) {
            if (sg instanceof LoadGroupNode) {
                // Always accepted
            } else if (sg instanceof SimdStoreGroup) {
                // Always accepted
            } else if (sg instanceof GroupNode) {
                // Always accepted
            } else if (sg instanceof ReinterpretGroup) {
                // Always accepted
            } else if (sg instanceof LaneExtractNode) {
                // Always accepted
            } else if (sg instanceof ReduceNode) {
                // Always accepted
            } else if (sg instanceof ReinterpretGroup) {
                // Always accepted
            } else if (sg instanceof GroupMergeNode) {
                GroupMergeNode permuteNode = (GroupMergeNode) sg;
                List<SimdGroup<? extends SimdComponent>> inputs = ((GroupMergeNode) sg).getInputs();
                // The element stamp is taken from the first component of the first input.
                Stamp elementStamp = blockAnalysis.stampOf(inputs.get(0).getComponents().get(0));
                if (permuteNode.getInputs().size() == 1) {
                    // Single input: accept only if the cost model covers the whole size
                    int size = permuteNode.getInputs().get(0).getComponents().size();
                    // For example, 4 components need getUnaryCost(stamp, 4) to return exactly 4.
                    // Any other answer abandons the whole block, not just this group.
                    if (costModel.getUnaryCost(elementStamp, size) == size) {
                        continue;
                    }
                    return;
                } else {
                    // totalSize stays -1 unless some input reports a larger size; that case is
                    // rejected below.
                    int totalSize = -1;
                    int compositesElementSize = 0;
                    int totalElements = 0;
                    // Largest total size, largest input length and number of elements over all inputs
                    for (SimdGroup<? extends SimdComponent> input : inputs) {
                        totalSize = Math.max(totalSize, blockAnalysis.totalSizeOf(input));
                        compositesElementSize = Math.max(compositesElementSize, input.getComponents().size());
                        totalElements += input.getComponents().size();
                    }

                    /*
                     * Accepted directly when the widest input covers the whole group
                     */
                    if (compositesElementSize != sg.getComponents().size() || costModel.getReduceCost(elementStamp, compositesElementSize) != compositesElementSize) {
                        // The multi-input case needs at most two inputs with equal component count
                        // and total size, a supported vector length, a product within the maximum
                        // vector length, and a unary cost covering all elements. For example, two
                        // 4-component inputs of total size 16 need 64 to fit the maximum and
                        // getUnaryCost(stamp, 8) to be at least 8.
                        int elementSize = inputs.get(0).getComponents().size();

                        if (totalSize == -1 || !costModel.supportsVectorLength(totalSize)) {
                            // The inputs need a supported vector length
                            return;
                        }

                        if (inputs.size() > 2) {
                            // Composes of more than 2 operands are not supported
                            return;
                        }

                        for (SimdGroup<? extends SimdComponent> input : inputs) {
                            // Homogeneous inputs
                            if (elementSize != input.getComponents().size() || totalSize != blockAnalysis.totalSizeOf(input)) {
                                return;
                            }
                        }

                        if (totalSize * elementSize > costModel.getMaxVectorLength()) {
                            return;
                        }
                        if (costModel.getUnaryCost(elementStamp, totalElements) < totalElements) {
                            return;
                        }
                    }
                }
            } else {
                // If not one of the special nodes handled for vectorization, give up
                return;
            }
        }
        // At this point we are sure that we will create vector IR
        Graph.Mark beforeVectorCreation = graph.getMark();
        // Lowering begins only here, after every group has passed the check above, so a rejected
        // block leaves the graph unchanged.
        GroupIterable iter = new GroupIterable(graph, blockAnalysis, simdGraph);

        // createVector caches the created nodes, so every group is lowered only once
        for (SimdGroup<?> sg : simdGraph.getNodes().filter(SimdGroup.class)) {
            vectorizationCounter.add(debug, 1);
            iter.createVector(sg);
        }
        // This must follow the lowering of all groups, because createVector fills the store-group
        // map that rebuildMemoryGroups consumes.
        iter.rebuildMemoryGroups();

        // Replace the usages of the scalar nodes by the vector nodes and clean up, in reverse
        // order of creation
        for (SimdGroup group : iter) {
            // Lane extracts, reinterprets, single-component load groups and merges need no
            // rewiring in this loop.
            if (group instanceof LaneExtractNode) {
                // Nothing
                continue;
            } else if (group instanceof ReinterpretGroup) {
                // Nothing
                continue;
            } else if (group instanceof LoadGroupNode && group.getComponents().size() == 1) {
                // Cleanup already done by the map above
                continue;
            } else if (group instanceof GroupMergeNode) {
                // Cleanup already done by the map above
                continue;
            }
            // This returns the cached vector, because every group was already lowered in the loop
            // above.
            ValueNode res = iter.createVector(group);
            int idx = 0;
            for (SimdComponent c : ((List<SimdComponent>) group.getComponents())) {
                if (c instanceof ComponentNode) {
                    ComponentNode comp = ((ComponentNode) c);
                    Node value = comp.getValue();
                    // Values already deleted or left without usages are skipped, and rewiring
                    // happens only when the match rule reports the value as replaceable.
                    if (value.isAlive() && value.usages().isNotEmpty()) {
                        if (comp.getMatchRule().isReplaceable()) {
                            // For a vector result, guard and memory usages take the whole vector,
                            // while value usages take lane idx through an IntrinsicNode. idx is
                            // the component's position in the group.
                            if (res.stamp(NodeView.DEFAULT) instanceof VectorStamp) {
                                value.replaceAtUsages(res, InputType.Guard);
                                if (value.usages().isNotEmpty()) {
                                    assert idx < ((VectorStamp) res.stamp(NodeView.DEFAULT)).getLength();
                                    ValueNode indexed = graph.unique(new IntrinsicNode(res, idx, 1));
                                    value.replaceAtUsages(indexed, InputType.Value);
                                    value.replaceAtUsages(res, InputType.Memory);

                                    if (value instanceof ValueNode && ((ValueNode) value).stamp(NodeView.DEFAULT) instanceof VoidStamp) {
                                        /*
                                         * Only void stamped LogicNodes are supported here.
                                         */
                                        GraalError.guarantee(value instanceof LogicNode, "String found void stamped ValueNode that is not a LogicNode - this is not supported by SIMDVectorization");
                                        // Condition usages of a void-stamped logic value are
                                        // rewired to an equality test between the lane and a
                                        // constant built with the lane's bit width.
                                        ConstantNode trueNode = ConstantNode.forIntegerBits(((IntegerStamp) indexed.stamp(NodeView.DEFAULT)).getBits(), 0xFFFFFFFF);
                                        value.replaceAtUsages(graph.addOrUniqueWithInputs(new IntegerEqualsNode(indexed, trueNode)), InputType.Condition);
                                    }
                                }
                            } else {
                                /*
                                 * Only the first component or memory writes are replaced by the
                                 * scalar result
                                 */
                                assert idx == 0 || value instanceof AbstractWriteNode;
                                value.replaceAtUsages(res);
                            }
                            // Every usage must have been rewired by one of the branches above.
                            assert value.usages().isEmpty();
                        }
                    }
                    // A replaceable fixed value is unlinked from control flow even when it had no
                    // usages left to rewire.
                    if (value.isAlive() && comp.getMatchRule().isReplaceable() && value instanceof FixedWithNextNode) {
                        graph.removeFixed((FixedWithNextNode) value);
                    }
                    // Nodes in the component's cluster that lost all usages through this rewiring
                    // are deleted; nodes still used elsewhere stay.
                    for (Node cluster : comp.getNodes()) {
                        if (cluster.isAlive() && cluster.usages().isEmpty()) {
                            cluster.safeDelete();
                        }
                    }
                }
                // idx advances for every component, including ones that are not ComponentNodes, so
                // lane numbers always match positions in the group.
                idx++;
            }
            graph.getDebug().dump(5, graph, "after cleanup of %s", group);
        }

        // Nodes created since the mark taken before lowering, and not yet placed in any block, are
        // assigned to the current block so that blockOf can answer for them later.
        for (Node n : graph.getNewNodes(beforeVectorCreation)) {
            if (blockAnalysis.blockOf(n) == null) {
                // Nodes created during vectorization belong to the current block
                blockAnalysis.recordBlock(n, block);
            }
        }
    }

    @Override
    public void run(StructuredGraph graph, MidTierContext context) {
        // The phase entry point simply delegates to vectorize.
        vectorize(graph, context);
    }

    /**
     * A Helper class for the vectorization process. Lowers each {@link SimdGroup} to a vector
     * node, caches the result and iterates the lowered groups in reverse order of creation.
     */
    private class GroupIterable implements Iterable<SimdGroup<?>>, Function<SimdGroup<?>, ValueNode> {
        final private StructuredGraph graph;
        final private BlockAnalysis groupContext;
        /**
         * Caches each group's lowered vector value. lower may also store entries here through
         * vectorNodes::set.
         */
        final private NodeMap<ValueNode> vectorNodes;
        /**
         * Holds groups in the order their lowering finished; the iterator walks it backwards.
         */
        final private ArrayList<SimdGroup<?>> createdGroups;
        /**
         * Maps each ExtraInputsNode written by a store group to the store groups covering it.
         * createVector fills it, and rebuildMemoryGroups consumes it.
         */
        final private EconomicMap<ExtraInputsNode, EconomicSet<SimdStoreGroup>> loadGroupsByLocation;

        GroupIterable(StructuredGraph graph, BlockAnalysis groupContext, SimdGraph simdGraph) {
            this.graph = graph;
            this.groupContext = groupContext;
            vectorNodes = simdGraph.createNodeMap();
            createdGroups = new ArrayList<>();
            loadGroupsByLocation = EconomicMap.create();
        }

        /**
         * Returns the cached vector for sg, or lowers it once. lower receives this object as the
         * function for obtaining other groups' vectors, so a group requested during another
         * group's lowering finishes, and is appended to createdGroups, before that other group.
         */
        public ValueNode createVector(SimdGroup<?> sg) {
            ValueNode res = vectorNodes.get(sg);
            if (res == null) {
                if (sg instanceof SimdStoreGroup) {
                    // Remember the store groups that belong to each ExtraInputsNode
                    for (SimdComponent component : sg.getComponents()) {
                        Node store = ((ComponentNode) component).getValue();
                        if (store instanceof ExtraInputsNode) {
                            if (!loadGroupsByLocation.containsKey((ExtraInputsNode) store)) {
                                loadGroupsByLocation.put((ExtraInputsNode) store, EconomicSet.create());
                            }
                            loadGroupsByLocation.get((ExtraInputsNode) store).add((SimdStoreGroup) sg);
                        }
                    }
                }
                res = sg.lower(groupContext, graph, this, vectorNodes::set);
                vectorNodes.set(sg, res);
                createdGroups.add(sg);
                graph.getDebug().dump(5, res.graph(), "after creating SIMD %s for group %s", res, sg);
            }
            return res;
        }

        public void rebuildMemoryGroups() {
            // Drop the offsets covered by store groups from each ExtraInputsNode. If offsets
            // remain, a new node keeps them; the old node is removed in any case
            MapCursor<ExtraInputsNode, EconomicSet<SimdStoreGroup>> reads = loadGroupsByLocation.getEntries();
            while (reads.advance()) {
                ExtraInputsNode loadGroup = reads.getKey();
                // The offsets are copied so that slots can be cleared with -1 without touching the
                // old node. For example, offsets [0, 8, 16, 24] and a two-component store group at
                // offset 8 clear slots 1 and 2, leaving [0, 24] with their matching extra inputs.
                long[] newOffsets = Arrays.copyOf(loadGroup.getOffsets(), loadGroup.getOffsets().length);
                int overwritten = 0;
                for (SimdStoreGroup sg : reads.getValue()) {
                    int offsetPos = -1;
                    for (int i = 0; i < newOffsets.length; i++) {
                        if (newOffsets[i] == sg.getOffset()) {
                            offsetPos = i;
                            break;
                        }
                    }
                    // A store group whose offset does not appear among the node's offsets changes
                    // nothing.
                    if (offsetPos >= 0) {
                        for (int i = 0; i < sg.getComponents().size(); i++) {
                            newOffsets[offsetPos + i] = -1L;
                        }
                        overwritten += sg.getComponents().size();
                    }
                }
                long[] resultOffsets = new long[newOffsets.length - overwritten];
                ArrayList<ValueNode> resultInputs = new ArrayList<>();
                int j = 0;
                for (int i = 0; i < newOffsets.length; i++) {
                    if (newOffsets[i] != -1L) {
                        resultOffsets[j++] = newOffsets[i];
                        resultInputs.add(loadGroup.getExtraInputs().get(i));
                    }
                }
                // The replacement copies the address, location, guard, barrier, null check,
                // initialization flag and state of the old node. It is inserted before the old
                // node and placed in the old node's block.
                if (resultInputs.size() != 0) {
                    // A new node is necessary to keep only the remaining components
                    ValueNode[] extraInputs = new ValueNode[resultInputs.size()];
                    resultInputs.toArray(extraInputs);
                    ExtraInputsNode newLoad = graph.add(new ExtraInputsNode(loadGroup.getAddress(), loadGroup.getLocationIdentity(), extraInputs, resultOffsets, loadGroup.getGuard(),
                                    loadGroup.getBarrierType(), loadGroup.getNullCheck(), loadGroup.isInitialization(), loadGroup.stateAfter()));
                    groupContext.recordBlock(newLoad, groupContext.blockOf(loadGroup));
                    graph.addBeforeFixed(loadGroup, newLoad);
                    loadGroup.replaceAtUsages(newLoad);
                }
                graph.removeFixed(loadGroup);
            }
        }

        /**
         * Walks createdGroups from end to start, so the last group lowered is visited first.
         * remove is not overridden, so calling it throws.
         */
        @Override
        public Iterator<SimdGroup<?>> iterator() {
            return new Iterator<>() {
                final private ListIterator<SimdGroup<?>> cursor = createdGroups.listIterator(createdGroups.size());

                private SimdGroup<?> previousNode() {
                    return cursor.previous();
                }

                @Override
                public boolean hasNext() {
                    return cursor.hasPrevious();
                }

                @Override
                public SimdGroup<?> next() {
                    return previousNode();
                }
            };
        }

        /**
         * Lets lower obtain an input group's vector through the same cache, so each group is
         * lowered only once.
         */
        @Override
        public ValueNode apply(SimdGroup<?> simdGroup) {
            return createVector(simdGroup);
        }
    }

    /**
     * User facing options for the vectorization.
     */
    public static class VectorizationOptions {
        public static final OptionKey<Boolean> VectorizeSIMD = new OptionKey<>(true);

        /**
         * Enables findSingleReduceNodes for each processed block.
         */
        public static final OptionKey<Boolean> SIMDVectorizationSingletons = new OptionKey<>(false);

        /**
         * When true, the relevance filter in vectorizeBlocks is skipped.
         */
        public static final OptionKey<Boolean> SIMDVectorizationDirectLoadStore = new OptionKey<>(false);

        /**
         * This single value sets the window size for both ReadElimination and StoreCombiner.
         */
        public static final OptionKey<Integer> SIMDVectorizationWindowSize = new OptionKey<>(4);

        public static final OptionKey<Boolean> SIMDVectorizationVolatileWrites = new OptionKey<>(false);

        public static final OptionKey<Boolean> SIMDVectorizationVolatileLoads = new OptionKey<>(false);
    }
}

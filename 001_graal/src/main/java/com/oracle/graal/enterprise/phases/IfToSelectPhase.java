/*
 * Turns if-diamonds whose two branches lead straight into the same merge into select values for
 * that merge's phis, and then removes the if. The run goes over every IfNode and uses a worklist
 * to descend through chains of ifs, so ifs reached through a successor are tried before the if
 * that leads to them. An if is converted only when isMergeableChecked accepts its phis and
 * isProfitable finds that the summed select cost stays within the branch cost plus a weighted
 * misprediction penalty. The visited bitmap and the loop data computed at the start are shared by
 * all visits.
 */
package com.oracle.graal.enterprise.phases;

import com.oracle.graal.enterprise.vectorplugins.VectorStamp;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.compiler.core.common.type.FloatStamp;
import org.graalvm.compiler.debug.DebugCloseable;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeBitMap;
import org.graalvm.compiler.graph.NodeFlood;
import org.graalvm.compiler.graph.NodeMap;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodes.AbstractBeginNode;
import org.graalvm.compiler.nodes.AbstractEndNode;
import org.graalvm.compiler.nodes.ArithmeticOperation;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.LoopBeginNode;
import org.graalvm.compiler.nodes.LoopExitNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.PhiNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.ValuePhiNode;
import org.graalvm.compiler.nodes.calc.ConditionalNode;
import org.graalvm.compiler.nodes.calc.FloatingNode;
import org.graalvm.compiler.nodes.calc.IntegerEqualsNode;
import org.graalvm.compiler.nodes.loop.LoopEx;
import org.graalvm.compiler.nodes.loop.LoopsData;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.options.OptionKey;
import org.graalvm.compiler.phases.BasePhase;

/**
 * A phase that merges the sides of an {@link IfNode} into a {@link ConditionalNode select}.
 */
public class IfToSelectPhase extends BasePhase<CoreProviders> {

    public static class Options {
        // Abstract measure of the cost of branch misprediction.
        public static final OptionKey<Double> MaxMispredictionCostIncreaseFactor = new OptionKey<>(2.0D);
    }

    /**
     * Ifs whose true or false probability exceeds 0.99 stay branches, since the branch is almost
     * always predicted correctly.
     */
    private static final double HIGH_PROBABILITY = 0.99D;
    /**
     * Tolerance for the floating-point cost comparison: a condCycles of 3.0000005 against a
     * branchCost of 3.0 still passes.
     */
    private static final double COST_EPSILON = 0.000001D;

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        LoopsData loopsData = context.getLoopsDataProvider().getLoopsData(graph);
        // Counted-loop detection runs once up front, so isInvariantLoopPhi can look up each loop
        // from the same loop data.
        loopsData.detectedCountedLoops();

        // An if is marked on its first visit, when its if-successors are pushed, and it is tried
        // for merging the next time it is on top of the worklist.
        NodeBitMap tssVisited = new NodeBitMap(graph);
        ArrayList<IfNode> worklist = new ArrayList<>();
        for (IfNode ifNode : graph.getNodes(IfNode.TYPE)) {
            if (!tssVisited.isMarked(ifNode)) {
                worklist.add(ifNode);
                // Drains the whole chain started at this if before the outer loop moves on, and
                // the outer loop skips ifs this chain already marked.
                while (!worklist.isEmpty()) {
                    visitIfChain(tssVisited, worklist, loopsData);
                }
            }
        }
    }

    /**
     * Works on the if at the top of the worklist and leaves it there if it pushed successors, so
     * it is revisited after them.
     */
    private static void visitIfChain(NodeBitMap tssVisited, ArrayList<IfNode> worklist, LoopsData loopsData) {
        IfNode ifNode = worklist.get(worklist.size() - 1);
        FixedNode trueBlock = ifNode.trueSuccessor().next();
        FixedNode falseBlock = ifNode.falseSuccessor().next();

        // checkAndMarkInc is true only when the if was not yet marked; it marks the if in the same
        // step.
        if (tssVisited.checkAndMarkInc(ifNode)) {
            boolean success = false;
            if (trueBlock instanceof IfNode) {
                worklist.add((IfNode) trueBlock);
                success = true;
            }
            if (falseBlock instanceof IfNode) {
                worklist.add((IfNode) falseBlock);
                success = true;
            }
            if (success) {
                return;
            }
        }
        // Reached on the second visit, or on the first when neither successor is an if; the if is
        // popped and tried only now.
        worklist.remove(worklist.size() - 1);

        // Only the plainest diamond qualifies, one where each successor begin is followed directly
        // by an end.
        if (trueBlock instanceof AbstractEndNode && falseBlock instanceof AbstractEndNode) {
            AbstractEndNode trueEnd = (AbstractEndNode) trueBlock;
            AbstractEndNode falseEnd = (AbstractEndNode) falseBlock;
            if (canMergeIfs(ifNode, trueEnd, falseEnd)) {
                // The snapshot of the merge's phis is the list isProfitable prices.
                List<PhiNode> phis = trueEnd.merge().phis().snapshot();

                if (isProfitable(ifNode, trueEnd, falseEnd, phis, loopsData)) {
                    mergeIfs(ifNode, trueEnd, falseEnd);
                }
            }
        }
    }

    /**
     * Merge branches.
     */
    public static void mergeIfs(IfNode ifNode, AbstractEndNode trueEnd, AbstractEndNode falseEnd) {
        try (DebugCloseable environment = ifNode.withNodeSourcePosition()) {
            // Only the true-end input of each phi is rewritten, because the false branch, its end
            // and its phi inputs are deleted below, leaving the true end as this if's single path
            // into the merge.
            for (PhiNode phi : trueEnd.merge().phis().snapshot()) {
                ValueNode trueNode = phi.valueAt(trueEnd);
                ValueNode falseNode = phi.valueAt(falseEnd);
                ValueNode replacement = selectValue(ifNode, trueNode, falseNode);
                phi.setValueAt(trueEnd, replacement);
            }
            // Neither begin may have usages, because both are removed below.
            assert ifNode.trueSuccessor().hasNoUsages() && ifNode.falseSuccessor().hasNoUsages();
            AbstractBeginNode successor = ifNode.trueSuccessor();
            StructuredGraph graph = (StructuredGraph) ifNode.graph();
            // removeSplitPropagate keeps the true successor and deletes the false branch;
            // removeFixed then drops the now empty begin, so the if's predecessor flows straight
            // to the true end.
            graph.removeSplitPropagate(ifNode, successor);
            graph.removeFixed(successor);
        }
    }

    private static ValueNode selectValue(IfNode ifNode, ValueNode trueNode, ValueNode falseNode) {
        // Equal inputs need no select: a phi that receives the same value on both ends keeps that
        // value.
        if (trueNode == falseNode) {
            return falseNode;
        }
        ConditionalNode conditionalNode = new ConditionalNode(ifNode.condition(), trueNode, falseNode);
        // unique may return an equal existing ConditionalNode, so identical selects over the same
        // condition are shared.
        return (ValueNode) ifNode.graph().unique(conditionalNode);
    }

    /**
     * Checks whether the branches can be merged.
     */
    private static boolean canMergeIfs(IfNode ifNode, AbstractEndNode trueEnd, AbstractEndNode falseEnd) {
        // Refuses trapping (float) conditionals and does not ignore nodes anchored at the branch
        // begins.
        return isMergeable(ifNode, trueEnd, falseEnd, false);
    }

    public static boolean isMergeable(IfNode ifNode, AbstractEndNode trueEnd, AbstractEndNode falseEnd, boolean allowTrappingConditionals) {
        return isMergeableChecked(ifNode, trueEnd, falseEnd, allowTrappingConditionals, false);
    }

    public static boolean isMergeableChecked(IfNode ifNode, AbstractEndNode trueEnd, AbstractEndNode falseEnd, boolean allowTrappingConditionals, boolean ignoreAnchoredNodes) {
        // Both ends must enter the same merge, or there is no diamond to collapse.
        if (trueEnd.merge() != falseEnd.merge()) {
            return false;
        }
        // A successor that is a loop exit leaves the loop, so that branch cannot be merged away.
        if (ifNode.trueSuccessor() instanceof LoopExitNode || ifNode.falseSuccessor() instanceof LoopExitNode) {
            return false;
        }
        // Nodes anchored at either begin would lose their anchor when it is removed, unless the
        // caller passes ignoreAnchoredNodes.
        if (!ignoreAnchoredNodes && (ifNode.trueSuccessor().anchored().isNotEmpty() || ifNode.falseSuccessor().anchored().isNotEmpty())) {
            return false;
        }
        for (PhiNode phi : trueEnd.merge().phis()) {
            ValueNode trueNode = phi.valueAt(trueEnd);
            ValueNode falseNode = phi.valueAt(falseEnd);
            // A phi with the same value on both ends needs no select and never blocks the merge.
            if (trueNode != falseNode) {
                if (!(phi instanceof ValuePhiNode)) {
                    // Only value phis can be merged.
                    return false;
                }
                if (!allowTrappingConditionals) {
                    if (trueNode.stamp(NodeView.DEFAULT) instanceof FloatStamp || falseNode.stamp(NodeView.DEFAULT) instanceof FloatStamp) {
                        // Float conditionals may trap.
                        return false;
                    }
                }
                // Vector-typed inputs are refused even when trapping conditionals are allowed.
                if (trueNode.stamp(NodeView.DEFAULT) instanceof VectorStamp || falseNode.stamp(NodeView.DEFAULT) instanceof VectorStamp) {
                    // Vector values are not merged.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks whether generation of conditional move/select instruction is
     * profitable.
     */
    private static boolean isProfitable(IfNode ifNode, AbstractEndNode trueEnd, AbstractEndNode falseEnd, List<PhiNode> phis, LoopsData loopsData) {
        // For example, prob 0.3 gives probX 0.7; neither exceeds 0.99, and mispredictCost below is
        // 2 × 0.3 = 0.6.
        double prob = ifNode.getTrueSuccessorProbability();
        double probX = 1.0D - prob;
        if (prob > HIGH_PROBABILITY || probX > HIGH_PROBABILITY) {
            // Leave ifs with high probability as is.
            return false;
        }
        // More than two forward ends means the merge has other predecessors besides this diamond.
        if (trueEnd.merge().forwardEndCount() > 2) {
            // Only merges with two forward ends are handled.
            return false;
        }

        StructuredGraph graph = ifNode.graph();
        NodeMap<Integer> useCounts = new NodeMap<>(graph);

        // The penalty peaks at 1.0 for a 50/50 branch and falls toward 0 as either side becomes
        // certain.
        double mispredictCost = 2.0D * Math.min(prob, probX);
        double costDiff = Options.MaxMispredictionCostIncreaseFactor.getValue(graph.getOptions());
        // branchCycles starts at the cost of the if itself and grows by each differing phi's
        // probability-weighted input cost.
        double branchCycles = IfNode.TYPE.cycles().value;
        double condCycles = 0.0D;
        int condNodes = 0;
        for (PhiNode phi : phis) {
            ValueNode trueValue = phi.valueAt(trueEnd);
            ValueNode falseValue = phi.valueAt(falseEnd);
            if (trueValue != falseValue) {
                assert phi instanceof ValuePhiNode;
                // The merge of a loop phi is a loop header; such a phi may only be merged when
                // isInvariantLoopPhi accepts it.
                if (phi.isLoopPhi() && !isInvariantLoopPhi((ValuePhiNode) phi, loopsData)) {
                    // Loop iteration state must not be merged.
                    return false;
                }

                // Compute the cost of computing the true/false values.
                useCounts.clear();
                // useCounts is cleared before each side, so uses are counted only within that
                // side's walk.
                double trueCycles = estimateCycles(trueValue, useCounts);
                assert trueValue != phi || trueCycles == 0.0D;

                useCounts.clear();
                double falseCycles = estimateCycles(falseValue, useCounts);
                assert falseValue != phi || falseCycles == 0.0D;

                condNodes++;
                // One additional node for each "select".
                condCycles += branchCycles(condNodes) + trueCycles + falseCycles;

                // And both sides are computed and the costs are multiplied by their probability.
                branchCycles += trueCycles * prob + falseCycles * probX;

                double branchCost = branchCycles + costDiff * mispredictCost;
                // Both totals are cumulative over the phis, so the check after each phi can reject
                // early.
                if (condCycles > branchCost + COST_EPSILON) { // floating point compare
                    return false;
                }
            }
            assert ifNode.trueSuccessor().hasNoUsages() && ifNode.falseSuccessor().hasNoUsages();
        }

        return true;
    }

    static private boolean isInvariantLoopPhi(ValuePhiNode phi, LoopsData loopsData) {
        // The cast holds because only loop phis reach here, and their merge is a LoopBeginNode.
        LoopEx loopEx = loopsData.loop((LoopBeginNode) phi.merge());
        NodeFlood flood = phi.graph().createNodeFlood();
        flood.addAll(phi.values());
        // Flooding from the phi's inputs: nodes outside the loop end the walk, in-loop arithmetic
        // nodes expand to their inputs, and any other in-loop node except the phi itself rejects
        // the phi.
        for (Node node : flood) {
            if (node != phi && !loopEx.isOutsideLoop(node)) {
                if (!(node instanceof ArithmeticOperation)) {
                    // Do not allow loop dependency.
                    return false;
                }
                flood.addAll(node.inputs());
            }
        }
        return true;
    }

    /**
     * For example, count 1 costs one ConditionalNode; count 2 and later each also add one
     * IntegerEqualsNode.
     */
    private static int branchCycles(int count) {
        int result = ConditionalNode.TYPE.cycles().value;
        if (count > 1) {
            // Add comparison cycles for second and further conditionals.
            result += IntegerEqualsNode.TYPE.cycles().value;
        }
        return result;
    }

    /**
     * Sums cycles over the floating nodes used only inside this walk: a node counts only once this
     * walk has reached every one of its usages, then its inputs are added recursively; fixed nodes
     * and partly shared nodes cost 0, e.g. a node with 3 usages reached twice adds nothing.
     */
    private static double estimateCycles(ValueNode node, NodeMap<Integer> useCounts) {
        double requires = 0.0D;
        if (node instanceof FloatingNode) {
            // Only handles sharable, non-control-flow nodes.
            if (countUse(useCounts, node)) {
                // All usages of this node have been reached.
                requires = nodeCycles(node);
                for (Node inv : node.inputs()) {
                    requires += estimateCycles((ValueNode) inv, useCounts);
                }
            }
        }
        return requires;
    }

    static private int nodeCycles(ValueNode node) {
        // Falls back to the node's size estimate when its cycle count is unknown.
        NodeCycles cost = node.estimatedNodeCycles();
        if (cost.isValueKnown()) {
            return cost.value;
        }
        return node.estimatedNodeSize().value;
    }

    static private boolean countUse(NodeMap<Integer> useCounts, Node node) {
        int total = node.getUsageCount();
        // A single-use node is counted at once without touching the map.
        if (total == 1) {
            return true;
        }
        // Count the usages reached so far.
        int count = getUseCount(useCounts, node) + 1;
        // The running count can never exceed the node's real usage count.
        assert total > 1 && count <= total;
        useCounts.put(node, count);
        return count == total;
    }

    static private int getUseCount(NodeMap<Integer> useCounts, Node node) {
        // A node not yet in the map has been reached 0 times.
        Integer count = useCounts.get(node);
        if (count == null) {
            return 0;
        }
        return count;
    }
}

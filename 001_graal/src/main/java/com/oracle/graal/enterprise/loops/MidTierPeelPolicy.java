/*
 * Decides whether mid-tier loop transformations may peel, unswitch or partially unroll a loop,
 * falling back to the superclass policy where its own checks do not settle the case. Peeling
 * counts logic nodes and store checks that would fold once a phi's entry stamp or the meet of its
 * backedge stamps is known. It weights them by loop frequency, scales the result by PeelFoldFactor
 * and compares it with the loop's node count. Unswitching is forced to trivial for the invariant
 * IfNode that findUnswitchCandidate finds. Partial unrolling defers to the superclass after the
 * AFTER_FSA guards stage and otherwise to DuplicationSimplifier with mid-tier limits.
 */
package com.oracle.graal.enterprise.loops;

import java.util.Iterator;
import java.util.List;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.meta.TriState;

import org.graalvm.compiler.core.common.GraalOptions;
import org.graalvm.compiler.core.common.type.AbstractObjectStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.debug.CounterKey;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.BeginNode;
import org.graalvm.compiler.nodes.BinaryOpLogicNode;
import org.graalvm.compiler.nodes.ControlSinkNode;
import org.graalvm.compiler.nodes.ControlSplitNode;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.LogicNode;
import org.graalvm.compiler.nodes.LoopBeginNode;
import org.graalvm.compiler.nodes.LoopEndNode;
import org.graalvm.compiler.nodes.LoopExitNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.PhiNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.UnaryOpLogicNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.ValuePhiNode;
import org.graalvm.compiler.nodes.calc.ConditionalNode;
import org.graalvm.compiler.nodes.cfg.Block;
import org.graalvm.compiler.nodes.cfg.ControlFlowGraph;
import org.graalvm.compiler.nodes.java.StoreIndexedNode;
import org.graalvm.compiler.nodes.loop.LoopEx;
import org.graalvm.compiler.nodes.loop.LoopPolicies;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.nodes.type.StampTool;
import org.graalvm.compiler.options.OptionKey;
import org.graalvm.compiler.options.OptionValues;

import com.oracle.graal.enterprise.markers.UnrollBlockingNode;
import com.oracle.graal.enterprise.vectornodes.GraphValue;
import com.oracle.graal.enterprise.options.PartialUnrollPhase;
import com.oracle.graal.enterprise.policies.DuplicationSimplifier;
import com.oracle.graal.enterprise.policies.EnterpriseLoopPolicies;
import com.oracle.graal.enterprise.policies.EnterpriseOptimizationOptions;
import com.oracle.graal.enterprise.vectorization.VectorizationAnalysis;

public class MidTierPeelPolicy extends EnterpriseOptimizationOptions implements EnterpriseLoopPolicies {

    public static class Options {
        /**
         * Multiplier turning the weighted fold count into a node budget that shouldPeel compares
         * with the loop body's node count; with the default 120, a weighted count of 0.5 allows
         * peeling loops of up to 60 nodes.
         */
        public static final OptionKey<Integer> PeelFoldFactor = new OptionKey<>(120);
    }

    @Override
    public boolean isPeelCandidate(LoopEx loop, IfNode ifNode, CoreProviders context) {
        // The superclass check runs first, so its refusal always wins.
        if (!super.isPeelCandidate(loop, ifNode, context)) {
            return false;
        }
        // Unless InvertVectorizableLoops is set, any loop for which VectorizationAnalysis.analyze
        // returns a non-null result is not peeled; with the option set this check is skipped
        // entirely.
        if (!EnterpriseOptimizationOptions.Options.InvertVectorizableLoops.getValue(ifNode.getOptions())) {
            if (VectorizationAnalysis.analyze(loop, true, context) != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decides which usages count toward interesting folds: a ConditionalNode always qualifies, an
     * IfNode only when neither successor is a LoopExitNode, and any other node never does.
     */
    private static boolean isBranchWithoutLoopExit(Node node) {
        if (node instanceof IfNode) {
            IfNode ifNode = (IfNode) node;
            return !(ifNode.trueSuccessor() instanceof LoopExitNode || ifNode.falseSuccessor() instanceof LoopExitNode);
        } else if (node instanceof ConditionalNode) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isSimpleCountedLoop(LoopEx loop) {
        // detectCounted runs first, and only loops of at most two blocks qualify; any phi with an
        // object stamp disqualifies the loop.
        if (loop.detectCounted() && loop.loop().getBlocks().size() <= 2) {
            for (PhiNode phi : loop.loopBegin().phis()) {
                if (phi.stamp(NodeView.DEFAULT) instanceof AbstractObjectStamp) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /*
     * Counts the nodes that fold when the first iteration is peeled or when the backedge stamps
     * are used, and peels if the resulting budget covers the loop size.
     */
    public boolean shouldPeel(LoopEx loop, ControlFlowGraph cfg, CoreProviders context) {
        LoopBeginNode loopBegin = loop.loopBegin();
        DebugContext debug = cfg.graph.getDebug();

        // Loops expected to run less than once per entry are never peeled; this also keeps 1 /
        // frequency at most 1 and log10(frequency) non-negative in the cost formula below.
        double frequency = loopBegin.loopFrequency();
        if (frequency < 1.0) {
            debug.log("(  / c) [%s] Enterprise peel policy for %s: not peeling loop due to too low frequency", loopBegin.graph().method(), loopBegin);
            return false;
        }

        // The estimate adds one copy of the loop body to the whole graph, e.g. a 40-node body in a
        // 9000-node graph gives 9040, which must stay under MaximumDesiredSize.
        int currentSize = loop.inside().nodes().count();
        int potentialMaxSize = currentSize + loopBegin.graph().getNodeCount();
        OptionValues options = loopBegin.getOptions();
        if (potentialMaxSize >= GraalOptions.MaximumDesiredSize.getValue(options)) {
            debug.log("(  / c) [%s] Enterprise peel policy for %s: not peeling loop due to graph size limit %d >= %d", loopBegin.graph().method(), loopBegin, potentialMaxSize,
                            GraalOptions.MaximumDesiredSize.getValue(options));
            return false;
        }

        // Walks the dominator chain from the block dominating all loop ends up to the header
        // block, which dominates every loop end; each block entered from an IfNode with a
        // loop-invariant condition adds one backedge fold, and a null common dominator counts
        // nothing.
        Block dst = cfg.blockFor(loop.loopBegin());
        Block srcCommon = cfg.commonDominatorFor(loopBegin.loopEnds());
        int dominatorExits = 0;
        if (srcCommon != null) {
            for (Block block = srcCommon; block != dst; block = block.getDominator()) {
                Node begin = block.getBeginNode().predecessor();
                if (begin instanceof IfNode) {
                    IfNode dominatorIf = (IfNode) begin;
                    LogicNode condition = dominatorIf.condition();
                    if (!loop.inside().contains(condition)) {
                        // only count ifs whose condition is defined outside the loop
                        ++dominatorExits;
                    }
                }
            }
        }
        // Three counters feed the cost formula: backedge folds, starting from those dominating
        // ifs; pure folds in the peeled first iteration; and the part of the pure folds whose
        // usage is a branch without a loop exit.
        int backedgePeelFolds = dominatorExits;
        int purePeelFolds = 0;
        int interestingPeelFolds = 0;

        // A loop end that can safepoint adds one pure fold, however many such ends exist.
        boolean pline = false;
        for (LoopEndNode le : loop.loopBegin().loopEnds()) {
            if (le.canSafepoint()) {
                pline = true;
                break;
            }
        }
        if (pline) {
            ++purePeelFolds;
        }
        // Only value phis are weighed; for each, the entry input's stamp and the meet of the
        // backedge inputs' stamps are compared with the phi's own stamp.
        for (PhiNode phi : loopBegin.phis()) {
            if (!(phi instanceof ValuePhiNode)) {
                continue;
            }
            ValueNode firstValue = phi.valueAt(loopBegin.forwardEnd());
            Stamp firstValueStamp = firstValue.stamp(NodeView.DEFAULT);
            Stamp initialStamp = null;
            Iterator<LoopEndNode> iterator = loopBegin.loopEnds().iterator();
            Stamp multipleStampsSummary;
            // A loop without loop ends makes the whole method return false, not just skip this
            // phi.
            if (!iterator.hasNext()) {
                debug.log("(  / c) [%s] Enterprise peel policy for %s: not peeling degenerate loop", loopBegin.graph().method(), loopBegin);
                return false;
            }
            // The first loop end's input seeds the meet; later inputs that are the phi itself are
            // left out of it.
            ValueNode item = phi.valueAt(iterator.next());
            initialStamp = item.stamp(NodeView.DEFAULT);
            multipleStampsSummary = initialStamp;
            while (iterator.hasNext()) {
                ValueNode oValue = phi.valueAt(iterator.next());
                if (oValue == phi) {
                    continue;
                }
                Stamp stampValue = oValue.stamp(NodeView.DEFAULT);
                multipleStampsSummary = multipleStampsSummary.meet(stampValue);
            }

            // tryImproveWith yields null when the given stamp narrows nothing, so a phi that
            // neither stamp can sharpen cannot make a usage fold and is skipped.
            boolean improvesFirst = phi.stamp(NodeView.DEFAULT).tryImproveWith(firstValueStamp) != null;
            boolean improvesSummary = phi.stamp(NodeView.DEFAULT).tryImproveWith(multipleStampsSummary) != null;
            if (!improvesFirst && !improvesSummary) {
                continue;
            }

            for (Node usage : phi.usages()) {
                if (usage instanceof UnaryOpLogicNode) {
                    UnaryOpLogicNode unaryLogicNode = (UnaryOpLogicNode) usage;
                    if (improvesFirst) {
                        // A logic node that folds with the entry stamp counts once per usage as a
                        // pure fold, and once more as interesting for each usage that is a branch
                        // without a loop exit; e.g. a compare used by one IfNode whose successors
                        // stay in the loop adds 1 to each. Logic nodes without usages are ignored
                        // here.
                        if (unaryLogicNode.hasUsages() && unaryLogicNode.tryFold(firstValueStamp) != TriState.UNKNOWN) {
                            // usage folds, does it have an if?
                            int usageCount = unaryLogicNode.getUsageCount();
                            purePeelFolds += usageCount;
                            interestingPeelFolds += unaryLogicNode.usages().filter(MidTierPeelPolicy::isBranchWithoutLoopExit).count();
                        }
                    }
                    if (improvesSummary) {
                        // Unlike the entry case, this counts one fold per logic node regardless of
                        // how many usages it has, and does not require usages.
                        if (unaryLogicNode.tryFold(multipleStampsSummary) != TriState.UNKNOWN) {
                            /*
                             * Assumption that we can fold into the loop if any backedge improves
                             * the logic
                             */
                            backedgePeelFolds++;
                        }
                    }
                } else if (usage instanceof BinaryOpLogicNode) {
                    BinaryOpLogicNode binaryLogicNode = (BinaryOpLogicNode) usage;
                    if (improvesFirst) {
                        // The phi's stamp replaces only the operand that is the phi; the other
                        // operand keeps its current stamp, and if both operands are the phi both
                        // are replaced.
                        if (binaryLogicNode.hasUsages() &&
                                        binaryLogicNode.tryFold(
                                                        binaryLogicNode.getX() == phi ? firstValueStamp : binaryLogicNode.getX().stamp(NodeView.DEFAULT),
                                                        binaryLogicNode.getY() == phi ? firstValueStamp : binaryLogicNode.getY().stamp(NodeView.DEFAULT)) != TriState.UNKNOWN) {

                            int usageCount = binaryLogicNode.getUsageCount();
                            purePeelFolds += usageCount;
                            interestingPeelFolds += binaryLogicNode.usages().filter(MidTierPeelPolicy::isBranchWithoutLoopExit).count();
                        }
                    }
                    if (improvesSummary) {
                        if (binaryLogicNode.tryFold(
                                        binaryLogicNode.getX() == phi ? multipleStampsSummary : binaryLogicNode.getX().stamp(NodeView.DEFAULT),
                                        binaryLogicNode.getY() == phi ? multipleStampsSummary : binaryLogicNode.getY().stamp(NodeView.DEFAULT)) != TriState.UNKNOWN) {
                            backedgePeelFolds++;
                        }
                    }
                } else if (usage instanceof StoreIndexedNode) {
                    /*
                     * Store checks of object arrays may fold with the more precise entry or
                     * backedge stamp of the phi.
                     */
                    StoreIndexedNode storeIndexedNode = (StoreIndexedNode) usage;
                    // Only object-array stores whose value may be non-null carry a store check to
                    // fold.
                    if (storeIndexedNode.elementKind() != JavaKind.Object || StampTool.isPointerAlwaysNull(storeIndexedNode.value())) {
                        continue;
                    }
                    // The backedge summary is tested before the entry stamp, and each case ends
                    // the iteration, so one store adds at most one fold.
                    if (phi == storeIndexedNode.array()) {
                        // an exact array type leaves nothing to improve
                        if (StampTool.isExactType(storeIndexedNode.array())) {
                            continue;
                        }
                        if (StampTool.isExactType(multipleStampsSummary)) {
                            backedgePeelFolds++;
                            continue;
                        }
                        if (StampTool.isExactType(firstValueStamp)) {
                            purePeelFolds++;
                        }
                    } else if (phi == storeIndexedNode.value()) {
                        /*
                         * object types of the stored value can be checked against the component
                         * type of the array
                         */
                        ResolvedJavaType valueType = StampTool.typeOrNull(storeIndexedNode.value(), context.getMetaAccess());
                        // elementType holds the array's own type, so an unknown value type or an
                        // unknown or non-array array type leaves nothing to compare and the store
                        // is skipped.
                        ResolvedJavaType elementType = StampTool.typeOrNull(storeIndexedNode.array());
                        if (valueType == null || elementType == null) {
                            continue;
                        }
                        if (!elementType.isArray()) {
                            continue;
                        }
                        ResolvedJavaType componentType = elementType.getComponentType();
                        if (componentType.isAssignableFrom(valueType)) {
                            // store is legal anyhow
                            continue;
                        }
                        // As in the array case, a backedge fold takes precedence over an entry
                        // fold for the same store.
                        ResolvedJavaType valueTypeBackedge = StampTool.typeOrNull(multipleStampsSummary);
                        if (valueTypeBackedge != null) {
                            if (componentType.isAssignableFrom(valueTypeBackedge)) {
                                // the backedge type makes the store check fold in the loop
                                backedgePeelFolds++;
                                continue;
                            }
                        }
                        ResolvedJavaType valueTypePeel = StampTool.typeOrNull(firstValueStamp);
                        if (valueTypePeel != null) {
                            if (componentType.isAssignableFrom(valueTypePeel)) {
                                // the entry type makes the store check fold in the peeled
                                // iteration
                                purePeelFolds++;
                                continue;
                            }
                        }
                    }
                }
            }

        }

        // A simple counted loop is peeled only if at least one backedge fold exists; pure and
        // interesting folds alone do not suffice.
        if (isSimpleCountedLoop(loop) && backedgePeelFolds == 0) {
            debug.log("(  / c) [%s] Enterprise peel policy for %s: not peeling simple counted loop and without object phis and no loop folds", loopBegin.graph().method(), loopBegin);
            return false;
        }

        assert purePeelFolds >= 0 && interestingPeelFolds >= 0 && backedgePeelFolds >= 0;
        if (purePeelFolds + interestingPeelFolds + backedgePeelFolds > 0) {
            // frequency is at least 1 here, so fallthroughProbability is 1 / frequency capped at
            // 0.6: frequency 1 gives 0.6 and branch 0.4, frequency 10 gives 0.1 and branch 0.9.
            double fallthroughProbability = Math.min(0.6, 1 / frequency);
            double branchProbability = 1 - fallthroughProbability;

            // Backedge folds get an extra weight of 1 plus log10(frequency), with the log clamped
            // to at most 5, so frequencies beyond 100000 add nothing more. Example at frequency 10
            // with 2 pure, 1 interesting and 1 backedge fold: 2*0.1 + 1*0.9 + 1*0.9*2 = 2.9, and
            // with the default factor 120 the budget is 348 nodes.
            double costFactor = purePeelFolds * fallthroughProbability + interestingPeelFolds * branchProbability //
                            + backedgePeelFolds * branchProbability * (1 + Math.max(0, Math.min(5d, Math.log10(frequency) )))
                            // weight backedge folds higher
                            ;

            double budget = costFactor * ((Options.PeelFoldFactor.getValue(options)).intValue());
            // The 'x' marker uses the budget before the nested-loop halving below, so it can show
            // a peel that the final comparison rejects.
            debug.log("(%s / f) [%s] Enterprise peel policy for %s: %d purePeelFolds, %d interestingPeelFolds, %d loopFolds. F:B: %.2f:%.2f. Budget of %f with size %d",
                            budget >= currentSize ? 'x' : ' ', loopBegin.graph().method(), loopBegin, purePeelFolds, interestingPeelFolds, backedgePeelFolds, fallthroughProbability, branchProbability, budget,
                            currentSize);
            // For a nested loop whose size is more than half its parent's, the budget is halved;
            // e.g. size 30 inside a parent of size 50 gives 60 > 50.
            if (loop.parent() != null) {
                int depth = loop.size() * 2;
                if (depth > loop.parent().size()) {
                    budget /= 2;
                }
            }
            // Peels when the weighted budget covers the number of nodes inside the loop.
            return budget >= currentSize;
        } else {
            debug.log("(  / f) [%s] Enterprise peel policy for %s: not peeling due to no interesting peel opportunities", loopBegin.graph().method(), loopBegin);
            return false;
        }
    }

    @Override
    public LoopPolicies.UnswitchingDecision shouldUnswitch(LoopEx loop, List<ControlSplitNode> controlSplits) {
        // Compares by identity with a freshly computed candidate, so only a list holding exactly
        // that IfNode is forced to trivial unswitching; anything else goes to the superclass.
        if (controlSplits.size() == 1 && controlSplits.get(0) == findUnswitchCandidate(loop)) {
            loop.loopBegin().getDebug().log("force trivial unswitching of %s on %s", loop.loopBegin(), controlSplits.get(0));
            return LoopPolicies.UnswitchingDecision.TRIVIAL;
        }
        return super.shouldUnswitch(loop, controlSplits);
    }

    @Override
    public boolean shouldTryUnswitch(LoopEx loop) {
        // a candidate for forced trivial unswitching is always tried
        if (findUnswitchCandidate(loop) != null) {
            return true;
        }
        return super.shouldTryUnswitch(loop);
    }

    /*
     * Finds the first if after the loop begin whose condition is loop invariant and of which one
     * branch ends in a control sink.
     */
    public static IfNode findUnswitchCandidate(LoopEx loop) {
        // Begin nodes without usages directly after the loop header are skipped; the walk stops at
        // the first other node, which must be an IfNode to qualify.
        FixedNode firstNode = loop.loopBegin().next();
        while (firstNode.hasNoUsages() && firstNode instanceof BeginNode) {
            firstNode = ((BeginNode) firstNode).next();
        }
        if (firstNode instanceof IfNode) {
            IfNode ifNode = (IfNode) firstNode;
            // A condition outside the loop has the same value in every iteration.
            if (loop.isOutsideLoop(ifNode.condition())) {
                // Only the node right after each successor's begin is checked, so a sink reached
                // after other nodes does not qualify.
                if (ifNode.trueSuccessor().next() instanceof ControlSinkNode
                                ||
                                ifNode.falseSuccessor().next() instanceof ControlSinkNode) {
                    return ifNode;
                }
            }
        }
        return null;
    }

    /**
     * Counters handed to DuplicationSimplifier to record why mid-tier unrolling was refused or
     * taken; SimulationLoopPolicy keeps separate high-tier counters.
     */
    private final static CounterKey notVectorizableCounter = DebugContext.counter("Enterprise_MidTier_PartialUnrolling_NotUnrolled_Vectorizable");
    private final static CounterKey notTooLowFrequencyCounter = DebugContext.counter("Enterprise_MidTier_PartialUnrolling_NotUnrolled_TooLowFrequency");
    private final static CounterKey notLoopSizeCounter = DebugContext.counter("Enterprise_MidTier_PartialUnrolling_NotUnrolled_LoopSize");
    private final static CounterKey notBenefitCounter = DebugContext.counter("Enterprise_MidTier_PartialUnrolling_NotUnrolled_BenefitCalculation");
    private final static CounterKey unrolledCounter = DebugContext.counter("Enterprise_MidTier_PartialUnrolling_Unrolled");

    @Override
    public boolean shouldPartiallyUnroll(LoopEx loop, CoreProviders context) {
        LoopBeginNode loopBegin = loop.loopBegin();
        OptionValues options = loop.entryPoint().getOptions();


        // After the AFTER_FSA guards stage, only the superclass decision and a scan for blocking
        // nodes apply; before it, DuplicationSimplifier decides with the mid-tier limits.
        if (loopBegin.graph().getGuardsStage() == StructuredGraph.GuardsStage.AFTER_FSA) {
            // skip if super does not unroll
            if (!super.shouldPartiallyUnroll(loop, context)) {
                return false;
            }

            // loops containing these nodes are not unrolled
            for (Node node : loop.inside().nodes()) {
                // A single GraphValue or UnrollBlockingNode anywhere inside the loop blocks
                // unrolling.
                if (node instanceof GraphValue || node instanceof UnrollBlockingNode) {
                    return false;
                }
            }
            return true;
        } else {
            // This path requires a graph that still has value proxies.
            assert loopBegin.graph().isBeforeStage(StructuredGraph.StageFlag.VALUE_PROXY_REMOVAL);
            if (!DuplicationSimplifier.isUnrollCandidate(loop, context, notVectorizableCounter, notTooLowFrequencyCounter)) {
                return false;
            }

            // The estimated duplication size is computed once and shared by the size-limit and
            // benefit checks.
            int backedgeDuplicationSize = DuplicationSimplifier.estimateDuplicationSize(loop);
            if (!DuplicationSimplifier.fitsSizeLimit(loop, PartialUnrollPhase.PartialUnrollOptions.PartialUnrollMaxSizeMidTier.getValue(options), backedgeDuplicationSize, notLoopSizeCounter)) {
                return false;
            }
            // Benefit is judged with the mid-tier cost reduction factor and maximum iteration
            // count; the counters record the outcome.
            return DuplicationSimplifier.isUnrollBeneficial(loop, backedgeDuplicationSize, context, notBenefitCounter, unrolledCounter,
                            PartialUnrollPhase.PartialUnrollOptions.PartialUnrollCostReductionFactorMidTier.getValue(options), PartialUnrollPhase.PartialUnrollOptions.PartialUnrollMaxIterationsMidTier
                                            .getValue(options));
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}

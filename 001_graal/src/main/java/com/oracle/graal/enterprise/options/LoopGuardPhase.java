/*
 * A Graal compiler phase that works on loops whose CountedLoopEx count kind is not COUNTED and
 * rewrites the graph around each such loop's entry. It narrows the loop's init and limit values
 * with Pi nodes anchored at dominating guards, inserts speculative deoptimizing guards before the
 * loop's forward end, records an existing guard as the loop's unsigned range guard, or peels the
 * loop. Every strategy first goes through the same exit analysis: find the single back edge,
 * locate the exit IfNode, and split its CompareNode into an induction variable, a loop-invariant
 * value and a condition. run applies at most one successful step, then restarts with fresh loop
 * data after incremental canonicalization of the changed nodes. A per-loop ProtectionState keeps
 * steps that have already succeeded from being repeated.
 */
package com.oracle.graal.enterprise.options;

import java.util.ArrayList;
import java.util.List;

import jdk.vm.ci.code.CodeUtil;
import jdk.vm.ci.meta.DeoptimizationAction;
import jdk.vm.ci.meta.DeoptimizationReason;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.SpeculationLog;

import org.graalvm.collections.EconomicMap;
import org.graalvm.compiler.core.common.calc.Condition;
import org.graalvm.compiler.core.common.cfg.AbstractControlFlowGraph;
import org.graalvm.compiler.core.common.cfg.Loop;
import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.debug.CounterKey;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.graph.Graph;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.loop.phases.LoopTransformations;
import org.graalvm.compiler.nodes.AbstractBeginNode;
import org.graalvm.compiler.nodes.BinaryOpLogicNode;
import org.graalvm.compiler.nodes.ControlSinkNode;
import org.graalvm.compiler.nodes.FixedGuardNode;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.FullInfopointNode;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.LogicConstantNode;
import org.graalvm.compiler.nodes.LogicNode;
import org.graalvm.compiler.nodes.LoopBeginNode;
import org.graalvm.compiler.nodes.LoopEndNode;
import org.graalvm.compiler.nodes.LoopExitNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.PhiNode;
import org.graalvm.compiler.nodes.PiNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.UnaryOpLogicNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.CompareNode;
import org.graalvm.compiler.nodes.calc.IntegerBelowNode;
import org.graalvm.compiler.nodes.calc.IntegerConvertNode;
import org.graalvm.compiler.nodes.cfg.Block;
import org.graalvm.compiler.nodes.cfg.ControlFlowGraph;
import org.graalvm.compiler.nodes.extended.GuardingNode;
import org.graalvm.compiler.nodes.extended.ValueAnchorNode;
import org.graalvm.compiler.nodes.loop.DerivedInductionVariable;
import org.graalvm.compiler.nodes.loop.DerivedOffsetInductionVariable;
import org.graalvm.compiler.nodes.loop.InductionVariable;
import org.graalvm.compiler.nodes.loop.InductionVariable.Direction;
import org.graalvm.compiler.nodes.loop.LoopEx;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.nodes.util.GraphUtil;
import org.graalvm.compiler.nodes.util.SignedIntegerHelper;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;
import org.graalvm.compiler.phases.common.ConditionalEliminationUtil;
import org.graalvm.compiler.phases.common.util.EconomicSetNodeEventListener;
import org.graalvm.compiler.phases.util.GraphOrder;
import org.graalvm.compiler.serviceprovider.SpeculationReasonGroup;

import com.oracle.graal.enterprise.loop.CountedLoopEx;
import com.oracle.graal.enterprise.loop.CountedLoopEx.LoopCountKind;
import com.oracle.graal.enterprise.loop.InductionVariableUtils;

public class LoopGuardPhase extends BasePhase<CoreProviders> {

    public LoopGuardPhase(CanonicalizerPhase canonicalizer) {
        this.canonicalizer = canonicalizer;
    }

    /**
     * Debug counter incremented once for each input that InputReplacer.tryReplace swaps for a new
     * Pi.
     */
    public static CounterKey rewrittenPis = DebugContext.counter("Rewritten_Pis");

    /**
     * Returns a new Pi of value narrowed to newStamp and anchored at guard, or null when the stamp
     * would not change or an equal Pi is already live. The improvement is detected with
     * tryImproveWith; the Pi itself is built with newStamp.
     */
    private static ValueNode createImprovedPi(ValueNode value, Stamp newStamp, GuardingNode guard) {
        StructuredGraph graph = value.graph();
        Stamp computedStamp = value.stamp(NodeView.DEFAULT).tryImproveWith(newStamp);
        // A null result or the same stamp object means the guard adds nothing, so no Pi is made.
        if (computedStamp != null && computedStamp != value.stamp(NodeView.DEFAULT)) {
            ValueNode anchored = PiNode.create(value, newStamp, guard.asNode());
            // An alive result is a node already in the graph, so nothing is inserted and the
            // caller sees null, the same as no improvement.
            if (anchored.isAlive()) {
                // already inserted
                return null;
            } else {
                return graph.maybeAddOrUnique(anchored);
            }
        }
        return null;
    }

    /**
     * Derives the stamp that a value must have on the path where guard lets execution continue,
     * and wraps that value in a Pi. For a unary condition the value is the condition's single
     * input. For a binary condition, skipX true selects X and false selects Y. negated says
     * whether the continuing path is the one where the condition is false.
     */
    private static ValueNode createPiForCondition(LogicNode condition, boolean negated, GuardingNode guard, boolean skipX) {
        if (condition instanceof UnaryOpLogicNode) {
            UnaryOpLogicNode igoc = (UnaryOpLogicNode) condition;
            ValueNode value = igoc.getValue();
            // Loop phis are never wrapped; only values defined outside the loop header's phis get
            // a Pi here.
            if (value instanceof PhiNode && ((PhiNode) value).isLoopPhi()) {
                value = null;
            }
            if (value != null) {
                // find usages of guard
                boolean found = false;
                // If the guard already anchors a Pi of this exact value, a second one is not
                // created; this also stops repeated passes from stacking Pis.
                for (Node n : guard.asNode().usages()) {
                    if (n instanceof PiNode && ((PiNode) n).getOriginalNode() == value) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    // skip
                    return null;
                }
                // The stamp the value has when the condition result matches the continuing path;
                // null means the condition gives no usable bound.
                Stamp stamp = igoc.getSucceedingStampForValue(negated);
                if (stamp != null) {
                    return createImprovedPi(value, stamp, guard);
                }
            }
            return null;
        } else if (condition instanceof BinaryOpLogicNode) {
            BinaryOpLogicNode compare = (BinaryOpLogicNode) condition;
            ValueNode value = skipX ? compare.getX() : compare.getY();
            if (value instanceof PhiNode && ((PhiNode) value).isLoopPhi()) {
                value = null;
            }
            if (value != null) {
                // find usages of guard
                boolean found = false;
                for (Node n : guard.asNode().usages()) {
                    if (n instanceof PiNode && ((PiNode) n).getOriginalNode() == value) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    // skip
                    return null;
                }

                ValueNode x = compare.getX();
                ValueNode y = compare.getY();
                // The stamp of the chosen side is computed from both sides' safe stamps, so the
                // bound on X depends on what is known about Y and the reverse.
                Stamp stamp = skipX ? compare.getSucceedingStampForX(negated, ConditionalEliminationUtil.getSafeStamp(x), ConditionalEliminationUtil.getOtherSafeStamp(y))
                                : compare.getSucceedingStampForY(negated, ConditionalEliminationUtil.getOtherSafeStamp(x), ConditionalEliminationUtil.getSafeStamp(y));
                if (stamp != null) {
                    return createImprovedPi(value, stamp, guard);
                }
            }
        }
        return null;
    }

    /**
     * Applied incrementally to nodes recorded by the node-event listener in run, between restarts
     * and once more at the end.
     */
    private final CanonicalizerPhase canonicalizer;

    /**
     * Speculation reasons are keyed by the compiled method and the loop begin's bci. This group is
     * used by limitStrategy for its init/limit ordering guard.
     */
    public static final SpeculationReasonGroup LOOP_INIT_LIMIT_RELATION = new SpeculationReasonGroup("LoopInitLimitRelation", ResolvedJavaMethod.class, Integer.TYPE);

    /**
     * Used by tryAddLimitGuard for the guard it places before loop entry; keyed like
     * LOOP_INIT_LIMIT_RELATION.
     */
    public static final SpeculationReasonGroup UNSIGNED_LOOP_INIT_NEGATIVE = new SpeculationReasonGroup("UnsignedLoopInitNegative", ResolvedJavaMethod.class, Integer.TYPE);

    public static final SpeculationReasonGroup UNSIGNED_LOOP_INIT_NEGATIVE_ALT = new SpeculationReasonGroup("UnsignedLoopInitNegative", ResolvedJavaMethod.class, Integer.TYPE);

    /**
     * Upper bound on findDominatingGuard calls in one strategy application. It limits how many
     * IntegerConvertNode layers can be looked through: three calls cover the value and at most two
     * conversions beneath it.
     */
    private static final int MAX_ITERATIONS = 3;

    /**
     * Picks the branch that keeps running when the other branch begins with a control sink, so the
     * IfNode acts like a guard for that branch. The true side is checked first; if neither side
     * ends in a sink, null is returned and the if is ignored.
     */
    private static AbstractBeginNode getContinuingSuccessor(IfNode ifNode) {
        AbstractBeginNode trueSuccessor = ifNode.trueSuccessor();
        AbstractBeginNode falseSuccessor = ifNode.falseSuccessor();
        if (trueSuccessor.next() instanceof ControlSinkNode) {
            return falseSuccessor;
        } else if (falseSuccessor.next() instanceof ControlSinkNode) {
            return trueSuccessor;
        }
        return null;
    }

    /**
     * Binds a value, its loop, and the single node whose inputs should be redirected, so
     * findDominatingGuard can attempt a Pi replacement at the guard it finds.
     */
    private static final class InputReplacer {
        private final ValueNode value;
        private final LoopBeginNode loopBegin;
        private final ValueNode usageNode;

        InputReplacer(ValueNode value, LoopBeginNode loopBegin, ValueNode usageNode) {
            this.value = value;
            this.loopBegin = loopBegin;
            this.usageNode = usageNode;
        }

        private boolean tryReplace(LogicNode cond, boolean negated, GuardingNode guard) {
            // For a binary condition the Pi targets whichever operand is the value being replaced.
            // If the value is X, skipX is true and X's stamp is narrowed; otherwise Y's is. Unary
            // conditions always use their sole input.
            ValueNode newInput = createPiForCondition(cond, negated, guard, cond instanceof BinaryOpLogicNode ? ((BinaryOpLogicNode) cond).getX() == value : false);
            if (newInput != null) {
                loopBegin.getDebug().dump(5, loopBegin.graph(), "Before replacing with input %s with %s in usage %s", value, newInput, usageNode);
                // Only usageNode is rewired; other users of value keep the original node.
                usageNode.replaceAllInputs(value, newInput);
                rewrittenPis.increment(loopBegin.getDebug());
                loopBegin.getDebug().dump(5, loopBegin.graph(), "After replacing with %s %s", value, newInput);
                return true;
            }
            return false;
        }

    }

    /**
     * Attempts to find a dominating guard for one of the usages of {@code value}. If possible
     * inserts a new Pi node as a replacement for {@code value}
     *
     */
    private static GuardingNode findDominatingGuard(ValueNode value, LoopBeginNode loopBegin, ControlFlowGraph controlFlowGraph, EconomicMap<Node, Block> newNodes,
                    InputReplacer replacer) {

        // Candidate guards are found through the value's LogicNode users: FixedGuardNodes, and
        // IfNodes with one sink branch, that test such a condition.
        for (Node usage : value.usages().filter(LogicNode.class)) {
            // The snapshot keeps the iteration stable while tryReplace may add Pi users to the
            // graph during the loop.
            for (Node compUsage : ((LogicNode) usage).usages().snapshot()) {
                LogicNode condition = null;
                GuardingNode guard = null;
                boolean negated = false;
                if (compUsage instanceof FixedGuardNode) {
                    FixedGuardNode fixedGuard = ((FixedGuardNode) compUsage);
                    negated = fixedGuard.isNegated();
                    condition = fixedGuard.condition();
                    guard = fixedGuard;
                } else if (compUsage instanceof IfNode) {
                    IfNode ifNode = (IfNode) compUsage;
                    guard = getContinuingSuccessor(ifNode);
                    if (guard == null) {
                        continue;
                    }
                    // Example: if the true successor ends in a sink, execution continues on the
                    // false successor, so negated is true and stamps are derived for the condition
                    // being false.
                    negated = ifNode.falseSuccessor() == guard;
                    condition = ifNode.condition();
                } else {
                    continue;
                }
                assert guard instanceof FixedNode;
                Block guardBlock = null;
                // Nodes created after the ControlFlowGraph was built have no block in it. Their
                // blocks can come only from newNodes, which limitStrategy fills for the guards it
                // inserts; with a null map such guards are skipped.
                if (controlFlowGraph.getNodeToBlock().isNew(guard.asNode())) {
                    if (newNodes != null) {
                        guardBlock = newNodes.get(guard.asNode());
                    }
                } else {
                    guardBlock = controlFlowGraph.blockFor(guard.asNode());
                }
                if (guardBlock == null) {
                    continue;
                }

                Block loopBlock = controlFlowGraph.blockFor(loopBegin);
                // The guard's block must dominate the loop's header block for its fact to hold on
                // entry to the loop.
                if (AbstractControlFlowGraph.dominates(guardBlock, loopBlock)) {
                    if (guardBlock == loopBlock) {
                        List<Node> nodes = getBlockNodes(guardBlock);
                        // Within the same block, a guard at or after the loop begin's position
                        // does not execute before the loop is entered, so it is rejected.
                        if (nodes.indexOf(guard.asNode()) >= nodes.indexOf(loopBegin)) {
                            // the guard does not precede the loop begin
                            continue;
                        }
                    }
                    // A guard nested more deeply than the loop sits in some other inner loop and
                    // does not hold on every entry.
                    if (guardBlock.getLoopDepth() > loopBlock.getLoopDepth()) {
                        continue;
                    }

                    if (guardBlock.getLoop() != null) {
                        // we need to ensure that guardBlock's loop contains loopBlock or equals
                        // loopBlock
                        if (loopBlock.getLoop() == null) {
                            continue;
                        }
                        boolean contains = false;
                        // Walks from the loop's own CFG loop outward through its parents; the
                        // guard qualifies only if its loop is one of them.
                        for (Loop<?> loop = loopBlock.getLoop(); loop != null; loop = loop.getParent()) {
                            if (guardBlock.getLoop() == loop) {
                                contains = true;
                                break;
                            }
                        }
                        if (!contains) {
                            continue;
                        }
                    }

                    if (replacer != null) {
                        // The first qualifying guard settles the search: if its Pi cannot be made,
                        // null is returned and later candidates are not tried.
                        if (!replacer.tryReplace(condition, negated, guard)) {
                            return null;
                        }
                        return guard;
                    }
                    // Without a replacer the call is a pure lookup, as unsignedRangeStrategy uses
                    // it.
                    return guard;
                }
            }
        }
        return null;
    }

    /**
     * Collects a block's fixed nodes in order from its begin node to its end node; every node
     * before the end must be a FixedWithNextNode for the cast to hold.
     */
    private static List<Node> getBlockNodes(Block block) {
        ArrayList<Node> nodes = new ArrayList<>();
        FixedNode f = block.getBeginNode();
        while (true) {
            nodes.add(f);
            if (f == block.getEndNode()) {
                break;
            }
            f = ((FixedWithNextNode) f).next();
        }
        return nodes;
    }

    /**
     * Skips the guards, value anchors and infopoints that may follow the loop begin, reaching the
     * first node that does real control work. A header exit test is expected to be that node.
     */
    private static FixedNode firstNonGuardNode(LoopBeginNode lb) {
        FixedNode start = lb.next();
        while (start instanceof FixedGuardNode || start instanceof ValueAnchorNode || start instanceof FullInfopointNode) {
            start = ((FixedWithNextNode) start).next();
        }
        return start;
    }

    /**
     * Returns the successor of ifNode that is not anchor, or null when anchor is neither
     * successor.
     */
    private static AbstractBeginNode getOtherSuccessor(IfNode ifNode, FixedNode anchor) {
        if (ifNode.trueSuccessor() == anchor) {
            return ifNode.falseSuccessor();
        } else if (ifNode.falseSuccessor() == anchor) {
            return ifNode.trueSuccessor();
        } else {
            return null;
        }
    }

    /**
     * Result of analyzeCompare, written so that it reads "variable condition value". When no
     * induction variable matched, variable and condition are null.
     */
    static class InductionCompare {
        InductionVariable variable;
        Condition condition;
        ValueNode value;

        InductionCompare(InductionVariable var, Condition cond, ValueNode val) {
            variable = var;
            condition = cond;
            value = val;
        }
    }

    /**
     * Finds which side of the compare is loop-invariant and which is an induction variable of this
     * loop. Example: for limit < i, X is outside the loop and i is the IV, so value is limit and
     * LT is mirrored to GT, giving i > limit. If neither side qualifies, all fields stay null.
     */
    private static InductionCompare analyzeCompare(LoopEx loop, CompareNode compare) {
        ValueNode value = null;
        Condition cond = null;
        InductionVariable iv = null;
        if (loop.isOutsideLoop(compare.getX())) {
            iv = loop.getInductionVariables().get(compare.getY());
            if (iv != null) {
                value = compare.getX();
                cond = compare.condition().asCondition().mirror();
            }
        } else if (loop.isOutsideLoop(compare.getY())) {
            iv = loop.getInductionVariables().get(compare.getX());
            if (iv != null) {
                value = compare.getY();
                cond = compare.condition().asCondition();
            }
        }
        return new InductionCompare(iv, cond, value);
    }

    /**
     * Strips every DerivedInductionVariable layer and returns the init of the underlying basic
     * induction variable.
     */
    private static ValueNode getBaseInitNode(InductionVariable iv) {
        while (iv instanceof DerivedInductionVariable) {
            iv = ((DerivedInductionVariable) iv).getBase();
        }
        return iv.initNode();
    }

    /**
     * Like getBaseInitNode, but returns the base variable's value node, which is the node that
     * consumes the init.
     */
    private static ValueNode getBaseValueNode(InductionVariable iv) {
        while (iv instanceof DerivedInductionVariable) {
            iv = ((DerivedInductionVariable) iv).getBase();
        }
        return iv.valueNode();
    }

    /**
     * The three try methods differ only in the strategy handed to applyStrategy; each returns true
     * only when that strategy changed the graph or the loop begin.
     */
    private static boolean tryLimitProtection(LoopEx loop) {
        return applyStrategy(loop, limitStrategy);
    }

    private static boolean tryInitProtection(LoopEx loop) {
        return applyStrategy(loop, initStrategy);
    }

    private static boolean tryUnsignedRangeGuard(LoopEx loop) {
        return applyStrategy(loop, unsignedRangeStrategy);
    }

    /**
     * A strategy receives the exit analysis of one loop. cond is the condition that keeps the loop
     * running, expressed as "iv cond limitNode". inBody is false when the exit test follows the
     * loop begin directly or is its first non-guard node.
     */
    private interface ProtectionStrategy {
        boolean apply(ControlFlowGraph cfg, LoopEx loop, LoopBeginNode loopBegin, InductionVariable iv, boolean exitOnTrue, CompareNode compare, ValueNode limitNode, boolean inBody, Condition cond);
    }

    /**
     * Handles counting-down loops whose exit is taken on true and whose offset-derived IV starts
     * from a base init that a negated IntegerBelowNode guard with a constant bound already
     * protects. Instead of adding a new guard, it records that guard on the loop begin as its
     * unsigned range guard.
     */
    private static ProtectionStrategy unsignedRangeStrategy = new ProtectionStrategy() {
        @Override
        public boolean apply(ControlFlowGraph cfg, LoopEx loop, LoopBeginNode loopBegin, InductionVariable iv, boolean exitOnTrue, CompareNode compare, ValueNode limitNode, boolean inBody,
                        Condition cond) {
            if (!(iv instanceof DerivedOffsetInductionVariable && InductionVariableUtils.initialOf(iv) == ((DerivedInductionVariable) iv).getBase())) {
                /*
                 * Only offset-derived induction variables whose base is their initial induction
                 * variable are handled.
                 */
                return false;
            }
            ValueNode baseInitNode = getBaseInitNode(iv);
            // Lookup only: no replacer and no newNodes, so only guards already present when the
            // CFG was built are considered.
            GuardingNode dominatingGuard = findDominatingGuard(baseInitNode, loopBegin, cfg, null, null);
            if (dominatingGuard instanceof FixedGuardNode) {
                FixedGuardNode fixedGuard = (FixedGuardNode) dominatingGuard;
                if (exitOnTrue && fixedGuard.isNegated() && iv.direction() == Direction.Down) {
                    LogicNode guardCond = fixedGuard.getCondition();
                    if (guardCond instanceof IntegerBelowNode) {
                        IntegerBelowNode ibn = (IntegerBelowNode) guardCond;
                        ValueNode xValueNode = ibn.getX();
                        ValueNode yValueNode = ibn.getY();
                        if (ibn.getY().isConstant()) {
                            /*
                             * Check if the range guard is already using the widest range possible
                             * to rule out no-op changes on following applications to the loop if
                             * any.
                             */
                            IntegerStamp xStamp = (IntegerStamp) xValueNode.stamp(NodeView.DEFAULT);
                            // Example for a 32-bit X with signed stamp [0, 100] and a guard
                            // constant of 16: minGuard = 16 and minRange = 0, so
                            // lowerBoundNotAtMin is true. maxRange = 100 equals 100 masked to 32
                            // bits, so upperBoundNotAtMax is false. The guard still tightens the
                            // range, so the step proceeds.
                            long minGuard = ((IntegerStamp) yValueNode.stamp(NodeView.DEFAULT)).unsignedLowerBound();
                            long minRange = xStamp.unsignedLowerBound();
                            long maxRange = xStamp.unsignedUpperBound();
                            long upperBound = xStamp.upperBound();
                            boolean lowerBoundNotAtMin = Long.compareUnsigned(minGuard, minRange) > 0;
                            // Masking turns the signed upper bound into its unsigned bit pattern
                            // at the stamp's width; a mismatch means the unsigned range stops
                            // short of the signed top value.
                            boolean upperBoundNotAtMax = maxRange != (upperBound & CodeUtil.mask(xStamp.getBits()));
                            if (lowerBoundNotAtMin || upperBoundNotAtMax) {
                                if (iv.isConstantStride() && yValueNode.isConstant()) {
                                    // Example: guard constant 16 and constant stride 4 give 12,
                                    // which passes the signed check below. A result below zero
                                    // means subtracting the stride would cross the guard's bound,
                                    // so the guard is not used.
                                    long unsignedlimit = minGuard - iv.constantStride();
                                    if (unsignedlimit >= 0) {
                                        /*
                                         * The guard's constant bound minus the stride stays
                                         * non-negative, so the guard becomes the loop's unsigned
                                         * range guard.
                                         */
                                        loopBegin.setUnsignedRangeGuard(fixedGuard);
                                        return true;
                                    }
                                }
                            }

                        }
                    }
                }
            }
            return false;
        }
    };

    /**
     * First tries to replace the limit in the exit compare with a Pi anchored at a dominating
     * guard, looking through integer conversions. If that fails for a header-style != exit, it may
     * speculate that init and limit are ordered, insert that guard before loop entry, and go round
     * once more so the new guard can anchor the Pi.
     */
    private static ProtectionStrategy limitStrategy = new ProtectionStrategy() {
        @Override
        public boolean apply(ControlFlowGraph cfg, LoopEx loop, LoopBeginNode loopBegin, InductionVariable iv, boolean exitOnTrue, CompareNode compare, ValueNode limitNode,
                        boolean inBody, Condition cond) {
            // Gives findDominatingGuard the blocks of guards inserted by this call, since the CFG
            // predates them.
            EconomicMap<Node, Block> newNodes = null;
            boolean rewritten = false;

            StructuredGraph graph = loopBegin.graph();
            // Declared outside both loops, so the MAX_ITERATIONS budget also covers the extra pass
            // after a speculative guard is inserted.
            int idx = 0;
            while (true) {
                // Only floating limits are handled, since their inputs can be redirected without
                // moving fixed nodes.
                if (limitNode != null && GraphUtil.isFloatingNode(limitNode)) {
                    ValueNode usage = compare;
                    ValueNode currentLimit = limitNode;
                    while (true) {
                        idx++;
                        if (idx > MAX_ITERATIONS) {
                            return false;
                        }
                        GuardingNode dominatingGuard = findDominatingGuard(currentLimit, loopBegin, cfg, newNodes, new InputReplacer(currentLimit, loopBegin, usage));
                        if (dominatingGuard != null) {
                            // a dominating guard allowed the limit to be replaced by a Pi
                            return true;
                        }

                        // look through integer conversions of the limit
                        if (currentLimit instanceof IntegerConvertNode) {
                            // A conversion shared with other users is duplicated, and only the
                            // current usage is pointed at the copy. The later Pi then replaces the
                            // copy's input and leaves the other users' view of the conversion
                            // unchanged.
                            if (currentLimit.hasMoreThanOneUsage()) {
                                // ensure that we only try to replace replaceable usages
                                ValueNode newLimit = (ValueNode) currentLimit.copyWithInputs(true);
                                usage.replaceAllInputs(currentLimit, newLimit);
                                // iterate over new limit
                                currentLimit = newLimit;
                            }
                            // continue with the value of the conversion
                            usage = currentLimit;
                            currentLimit = ((IntegerConvertNode) currentLimit).getValue();
                        } else {
                            break;
                        }
                    }
                }

                // A speculative guard is considered only for an exit at the loop header with a !=
                // condition, only when speculation is available, and only once per call. After one
                // guard has been inserted, this returns the true result.
                if (inBody || cond != Condition.NE || graph.getSpeculationLog() == null || rewritten) {
                    return rewritten;
                }
                // Do value ranges of the init and limit nodes overlap? in that case we need a
                // speculation guard
                SpeculationLog speculationLog = graph.getSpeculationLog();
                LogicNode overflowCondition = null;
                IntegerStamp initStamp = (IntegerStamp) iv.initNode().stamp(NodeView.DEFAULT);
                IntegerStamp limitStamp = (IntegerStamp) limitNode.stamp(NodeView.DEFAULT);
                IntegerStamp ivStamp = (IntegerStamp) iv.valueNode().stamp(NodeView.DEFAULT);
                boolean involvesLimit = false;
                // Overlap test on signed stamp bounds. Counting up with init in [0, 100] and limit
                // in [50, 200]: 100 > 50, so init may start past the limit and a guard is needed.
                // With init in [0, 10] and limit in [20, 100], 10 > 20 fails and no guard is
                // inserted.
                if (iv.direction() == Direction.Up) {
                    if (initStamp.upperBound() > limitStamp.lowerBound()) {
                        involvesLimit = true;
                    }
                } else if (iv.direction() == Direction.Down) {
                    if (initStamp.lowerBound() < limitStamp.upperBound()) {
                        involvesLimit = true;
                    }
                }
                if (!involvesLimit) {
                    return rewritten;
                }
                // If a guard with this reason has deoptimized before, the log can refuse it; the
                // loop then breaks out and returns the current false result.
                SpeculationLog.SpeculationReason reason = LOOP_INIT_LIMIT_RELATION.createSpeculationReason(graph.method(), loop.loopBegin().stateAfter().bci);
                if (!speculationLog.maySpeculate(reason)) {
                    break;
                }
                SpeculationLog.Speculation speculation = speculationLog.speculate(reason);
                if (iv.direction() == Direction.Up) {
                    // The compare's operand order follows the IV direction, so the guard asserts
                    // that init sits on the starting side of the limit: init before limit when
                    // counting up, limit before init when counting down.
                    overflowCondition = graph.addOrUniqueWithInputs(new SignedIntegerHelper(ivStamp.getBits()).createCompareNode(iv.initNode(), limitNode, NodeView.DEFAULT));
                } else {
                    overflowCondition = graph.addOrUniqueWithInputs(new SignedIntegerHelper(ivStamp.getBits()).createCompareNode(limitNode, iv.initNode(), NodeView.DEFAULT));
                }
                // A compare that folded to a constant gives nothing to guard on, so the strategy
                // gives up.
                if (overflowCondition instanceof LogicConstantNode) {
                    return false;
                }

                FixedGuardNode newGuard = graph.add(new FixedGuardNode(overflowCondition, DeoptimizationReason.LoopLimitCheck, DeoptimizationAction.InvalidateRecompile, speculation,
                                false));

                // Placed before the loop's forward end, so the guard runs once on entry and
                // deoptimizes with invalidation and recompilation when its speculation fails.
                graph.addBeforeFixed(loop.loopBegin().forwardEnd(), newGuard);
                newNodes = EconomicMap.create();
                // The new guard's block is taken as the block of the forward end it was inserted
                // before, which lets the next pass's findDominatingGuard accept it.
                newNodes.put(newGuard, cfg.blockFor(loop.loopBegin().forwardEnd()));
                loopBegin.getDebug().dump(5, loopBegin.graph(), "Creating protection %s", newGuard);
                rewritten = true;
            }
            return rewritten;
        }
    };

    /**
     * Tries to replace the base IV's init, as used by the base IV's value node, with a Pi anchored
     * at a dominating guard, looking through integer conversions the same way limitStrategy does
     * for the limit.
     */
    private static final ProtectionStrategy initStrategy = new ProtectionStrategy() {
        @Override
        public boolean apply(ControlFlowGraph cfg, LoopEx loop, LoopBeginNode loopBegin, InductionVariable iv, boolean exitOnTrue, CompareNode compare, ValueNode limitNode, boolean inBody,
                        Condition cond) {
            ValueNode baseInitNode = getBaseInitNode(iv);
            // A fixed init must be in a block dominating the loop header; otherwise no guard
            // before the loop can be relevant to it.
            if (iv.initNode() == null || (!GraphUtil.isFloatingNode(baseInitNode) && !AbstractControlFlowGraph.dominates(cfg.blockFor(baseInitNode), cfg.blockFor(loopBegin)))) {
                return false;
            }

            int idx = 0;
            ValueNode currentInit = baseInitNode;
            // The usage starts as the base variable's value node, so the Pi replaces the init only
            // in that node's inputs.
            ValueNode usage = getBaseValueNode(iv);
            while (true) {
                idx++;
                if (idx > MAX_ITERATIONS) {
                    return false;
                }
                GuardingNode dominatingGuard = findDominatingGuard(currentInit, loopBegin, cfg, null, new InputReplacer(currentInit, loopBegin, usage));
                if (dominatingGuard != null) {
                    // a dominating guard allowed the init to be replaced by a Pi
                    return true;
                }
                // look through integer conversions of the init
                if (currentInit instanceof IntegerConvertNode) {
                    if (currentInit.hasMoreThanOneUsage()) {
                        // ensure that we only try to replace replaceable usages
                        ValueNode newInit = (ValueNode) currentInit.copyWithInputs(true);
                        usage.replaceAllInputs(currentInit, newInit);
                        // iterate over new init
                        currentInit = newInit;
                    }
                    // continue with the value of the conversion
                    usage = currentInit;
                    currentInit = ((IntegerConvertNode) currentInit).getValue();
                } else {
                    break;
                }
            }
            return false;
        }
    };

    /**
     * Result of analyzeLoopExit: where the exit test sits, which branch leaves the loop, and the
     * CompareNode it tests.
     */
    private static class LoopExitInfo {
        boolean inBody;
        boolean exitsOnTrue;
        CompareNode compare;

        LoopExitInfo(boolean inBody, boolean exitsOnTrue, CompareNode compare) {
            this.inBody = inBody;
            this.exitsOnTrue = exitsOnTrue;
            this.compare = compare;
        }
    }

    /**
     * isAnchor is the node two steps before the single loop end, and beforeAnchor is the node
     * between them. If isAnchor is an IfNode, it must branch out through a LoopExitNode of this
     * loop; otherwise the first non-guard node after the loop begin must be an IfNode. Either way,
     * one of its successors must be a CFG exit of the loop.
     */
    private static LoopExitInfo analyzeLoopExit(FixedNode isAnchor, FixedNode beforeAnchor, LoopBeginNode loopBegin, LoopEx loop) {
        // The exit check is the if before the loop end, or else the first non-guard node after
        // the loop begin.
        boolean inBody = true;
        IfNode ifNode = null;
        if (isAnchor instanceof IfNode) {
            ifNode = (IfNode) isAnchor;
            AbstractBeginNode other = getOtherSuccessor(ifNode, beforeAnchor);
            // A bottom test qualifies only when its other branch is this loop's own LoopExitNode.
            // Any other branch target rejects the loop instead of falling back to the header test.
            if (other == null || other instanceof LoopExitNode && ((LoopExitNode) other).loopBegin() == loopBegin) {
                // An if placed right after the loop begin is the header test even when it is
                // reached this way.
                if (ifNode.predecessor() == loopBegin) {
                    inBody = false;
                }
            } else {
                // the other successor is not an exit of this loop
                return null;
            }
        }
        if (ifNode == null) {
            var tmpIfNode = firstNonGuardNode(loopBegin);
            if (tmpIfNode instanceof IfNode) {
                inBody = false;
                ifNode = (IfNode) tmpIfNode;
            } else {
                // not handled
                return null;
            }
        }
        boolean exitsOnTrue = false;
        // The false successor is checked first; if neither successor leaves the loop, the if is
        // not an exit test and the loop is not handled.
        if (loop.isCfgLoopExit(ifNode.falseSuccessor())) {
            exitsOnTrue = false;
        } else if (loop.isCfgLoopExit(ifNode.trueSuccessor())) {
            exitsOnTrue = true;
        } else {
            return null;
        }
        LogicNode cond = ifNode.condition();
        if (!(cond instanceof CompareNode)) {
            return null;
        }
        CompareNode compare = (CompareNode) cond;
        return new LoopExitInfo(inBody, exitsOnTrue, compare);
    }

    /**
     * Shared driver for the three protection strategies. Loops with more than one back edge are
     * rejected, because the exit analysis depends on a single loop end.
     */
    private static boolean applyStrategy(LoopEx loop, ProtectionStrategy strategy) {
        LoopBeginNode loopBegin = loop.loopBegin();
        if (loopBegin.getLoopEndCount() > 1) {
            return false;
        }
        LoopEndNode loopEnd = loopBegin.getSingleLoopEnd();
        // The casts assume the two nodes before the loop end are FixedNodes; analyzeLoopExit
        // checks what they are.
        FixedNode anchor = (FixedNode) loopEnd.predecessor();
        FixedNode isAnchor = (FixedNode) anchor.predecessor();
        // analyze the loop exit
        LoopExitInfo loopExitInfo = analyzeLoopExit(isAnchor, anchor, loopBegin, loop);
        if (loopExitInfo == null) {
            return false;
        }

        // Example: the exit compare is n < i with exit on true. analyzeCompare gives i GT n;
        // negation below yields LE, so the strategy sees i <= n as the condition for staying in
        // the loop.
        InductionCompare inductionCompare = analyzeCompare(loop, loopExitInfo.compare);
        InductionVariable iv = inductionCompare.variable;
        ValueNode limitNode = inductionCompare.value;
        Condition cond = inductionCompare.condition;
        // A null condition means neither side of the compare was a loop-invariant value paired
        // with an induction variable of this loop.
        if (cond == null) {
            return false;
        }
        if (loopExitInfo.exitsOnTrue) {
            // negate if the loop exits on true
            cond = cond.negate();
        }

        return strategy.apply(loop.loopsData().getCFG(), loop, loopBegin, iv, loopExitInfo.exitsOnTrue, loopExitInfo.compare, limitNode, loopExitInfo.inBody, cond);
    }

    private static class LimitCheck {
        InductionVariable variable;
        ValueNode value;
        Condition condition;

        LimitCheck(InductionVariable iv, ValueNode value, Condition condition) {
            this.variable = iv;
            this.value = value;
            this.condition = condition;
        }
    }

    /**
     * Repeats applyStrategy's exit analysis but keeps only exits tested at the bottom of the body.
     * It returns the induction variable, limit and stay-in-loop condition for tryAddLimitGuard, or
     * null.
     */
    private static LimitCheck analyzeExitLimit(LoopEx loop) {
        LoopBeginNode loopBegin = loop.loopBegin();
        // multiple backedges
        if (loopBegin.getLoopEndCount() > 1) {
            return null;
        }
        LoopEndNode loopEnd = loopBegin.getSingleLoopEnd();
        FixedNode anchor = (FixedNode) loopEnd.predecessor();
        FixedNode isAnchor = (FixedNode) anchor.predecessor();
        // analyze the loop exit
        LoopExitInfo loopExitInfo = analyzeLoopExit(isAnchor, anchor, loopBegin, loop);
        if (loopExitInfo == null) {
            return null;
        }

        InductionCompare inductionCompare = analyzeCompare(loop, loopExitInfo.compare);
        InductionVariable iv = inductionCompare.variable;
        ValueNode limitNode = inductionCompare.value;
        Condition cond = inductionCompare.condition;

        if (cond == null) {
            return null;
        }
        if (loopExitInfo.exitsOnTrue) {
            // negate if the loop exits on true
            cond = cond.negate();
        }

        if (!loopExitInfo.inBody) {
            return null;
        }
        return new LimitCheck(iv, limitNode, cond);
    }

    /**
     * Flags recording, per loop begin, which steps have already succeeded; each flag is set only
     * after its step changed the graph, so a step is never retried once it has succeeded.
     */
    private static class ProtectionState {
        boolean initProtected;
        boolean limitProtected;
        boolean limitGuarded;
        boolean unsignedRangeGuarded;

    }

    /**
     * Inserts a speculative guard before the loop's forward end checking that the stay-in-loop
     * condition already holds between init and limit. It returns false if there is no bottom exit
     * test, no speculation log, the reason is refused, or the condition folds to a constant.
     */
    private static boolean tryAddLimitGuard(LoopEx loop) {
        StructuredGraph graph = loop.loopBegin().graph();
        LimitCheck limitCheck = analyzeExitLimit(loop);
        if (limitCheck != null) {
            InductionVariable variable = limitCheck.variable;
            ValueNode varLimitSigned = limitCheck.value;
            // A derived variable is replaced by the result of InductionVariableUtils.initialOf and
            // its limit is used unaligned; only a non-derived variable has its limit aligned to
            // the stride.
            if (variable instanceof DerivedInductionVariable) {
                variable = InductionVariableUtils.initialOf(variable);
            } else {
                // align the limit to the stride
                varLimitSigned = CountedLoopEx.alignValue(varLimitSigned, variable);
            }
            SpeculationLog speculationLog = graph.getSpeculationLog();
            if (speculationLog != null) {
                SpeculationLog.SpeculationReason reason = UNSIGNED_LOOP_INIT_NEGATIVE.createSpeculationReason(graph.method(), loop.loopBegin().stateAfter().bci);
                if (speculationLog.maySpeculate(reason)) {
                    SpeculationLog.Speculation speculation = speculationLog.speculate(reason);
                    LogicNode condNode;
                    ValueNode initNode = variable.initNode();
                    Condition cond = limitCheck.condition;
                    // For == and != the condition itself says nothing about ordering, so a signed
                    // compare is built with operands ordered by the variable's direction, as in
                    // limitStrategy.
                    if (cond == Condition.EQ || cond == Condition.NE) {

                        /*
                         * for equality conditions the comparison order follows the direction of
                         * the induction variable
                         */
                        IntegerStamp varStamp = (IntegerStamp) variable.valueNode().stamp(NodeView.DEFAULT);
                        if (variable.direction() == Direction.Up) {
                            condNode = graph.addOrUniqueWithInputs(
                                            new SignedIntegerHelper(varStamp.getBits()).createCompareNode(variable.initNode(), varLimitSigned, NodeView.DEFAULT));
                        } else {
                            condNode = graph.addOrUniqueWithInputs(new SignedIntegerHelper(varStamp.getBits()).createCompareNode(varLimitSigned, variable.initNode(), NodeView.DEFAULT));
                        }
                    } else {
                        // Other conditions are applied directly to init and limit; for example, i
                        // < n in the loop yields a guard init < n.
                        condNode = CompareNode.createAnyCompareNode(cond, initNode, varLimitSigned, null);
                    }

                    // The speculation has already been taken at this point, but no guard is added
                    // for a constant condition.
                    if (condNode instanceof LogicConstantNode) {
                        return false;
                    }
                    condNode = graph.addOrUniqueWithInputs(condNode);
                    FixedGuardNode newGuard = graph.add(new FixedGuardNode(condNode, DeoptimizationReason.LoopLimitCheck, DeoptimizationAction.InvalidateRecompile, speculation, false));
                    // The guard is not negated and deoptimizes with LoopLimitCheck when the
                    // condition is false on entry.
                    graph.addBeforeFixed(loop.loopBegin().forwardEnd(), newGuard);
                    graph.getDebug().dump(5, graph, "Creating protection %s", newGuard);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Peels using the shared LoopTransformations helper.
     */
    private static void peelLoop(CountedLoopEx loop) {
        LoopTransformations.peel(loop);
    }

    @SuppressWarnings("try")
    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {

        // The listener records every node the strategies add or change, which drives the
        // incremental canonicalization.
        EconomicSetNodeEventListener listener = new EconomicSetNodeEventListener();
        // Kept across restarts and keyed by loop begin, so protection flags survive recomputation
        // of the loop data.
        EconomicMap<LoopBeginNode, ProtectionState> protectedLoops = null;
        try (Graph.NodeEventScope nes = graph.trackNodeEvents(listener)) {
            restart: while (true) {
                // Nodes changed by the previous step are simplified before loops are re-analyzed;
                // clearing afterwards starts the next step's record empty.
                if (!listener.getNodes().isEmpty()) {
                    canonicalizer.applyIncremental(graph, context, listener.getNodes());
                }
                listener.getNodes().clear();
                // Loop data is fetched anew on every restart, since the previous step changed the
                // graph.
                for (LoopEx loop : context.getLoopsDataProvider().getLoopsData(graph).loops()) {
                    // the init is protected before the limit
                    CountedLoopEx counted = (CountedLoopEx) loop;
                    LoopCountKind loopCountKind = counted.getLoopCountKind(false);
                    if (loopCountKind != LoopCountKind.COUNTED) {
                        if (protectedLoops == null) {
                            // lazy initialization
                            protectedLoops = EconomicMap.create();
                        }
                        ProtectionState protStates = protectedLoops.get(loop.loopBegin());
                        if (protStates == null) {
                            protStates = new ProtectionState();
                            protectedLoops.put(loop.loopBegin(), protStates);
                        }
                        // Steps run in a fixed order: init protection, then limit protection,
                        // then, for the kinds listed below, the unsigned range guard, the limit
                        // guard and peeling. A success restarts the scan, so one loop may receive
                        // several steps over successive passes.
                        if (!protStates.initProtected && tryInitProtection(loop)) {
                            protStates.initProtected = true;
                            continue restart;
                        }
                        if (!protStates.limitProtected && tryLimitProtection(loop)) {
                            protStates.limitProtected = true;
                            continue restart;
                        }
                        if (loopCountKind == LoopCountKind.UNSIGNED_INIT_POTENTIALLY_NEGATIVE ||
                                        loopCountKind == LoopCountKind.UNSIGNED_INIT_POTENTIALLY_NEGATIVE_MISSING_PROTECTION ||
                                        loopCountKind == LoopCountKind.MISSING_PROTECTION) {
                            if (!protStates.unsignedRangeGuarded && tryUnsignedRangeGuard(loop)) {
                                protStates.unsignedRangeGuarded = true;
                                continue restart;
                            } else if (!protStates.limitGuarded && tryAddLimitGuard(loop)) {
                                protStates.limitGuarded = true;
                                continue restart;
                            } else if (loop.loopBegin().peelings() == 0) {
                                peelLoop(counted);
                                continue restart;
                            }
                        }
                    }
                }
                // Reached only after a full scan in which no step changed anything.
                break;
            }
        }
        // Simplifies the nodes changed by the last step, which the restart path never reached.
        canonicalizer.applyIncremental(graph, context, listener.getNodes());
        assert GraphOrder.assertNonCyclicGraph(graph);
        assert GraphOrder.assertSchedulableGraph(graph);
    }
}

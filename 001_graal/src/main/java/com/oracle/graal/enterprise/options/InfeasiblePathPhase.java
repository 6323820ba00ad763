package com.oracle.graal.enterprise.options;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import jdk.vm.ci.meta.TriState;

import org.graalvm.collections.Pair;
import org.graalvm.compiler.core.common.cfg.AbstractControlFlowGraph;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.Graph;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodes.AbstractBeginNode;
import org.graalvm.compiler.nodes.BeginNode;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.LogicConstantNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.cfg.Block;
import org.graalvm.compiler.nodes.cfg.ControlFlowGraph;
import org.graalvm.compiler.options.OptionKey;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;
import org.graalvm.compiler.phases.common.util.EconomicSetNodeEventListener;
import org.graalvm.compiler.phases.tiers.MidTierContext;

/**
 * Tries to elide branches that contradict a previous branch's result.
 */
public class InfeasiblePathPhase extends BasePhase<MidTierContext> {
    public static class InfeasiblePathOptions {
        /**
         * The default of 10 bounds how many dominating ifs each if is compared against, as counted
         * in CorrelationVisitor.enter.
         */
        public static final OptionKey<Integer> InfeasiblePathCorrelationWindowSize = new OptionKey<>(10);
    }

    private final CanonicalizerPhase canonicalizer;

    public InfeasiblePathPhase(CanonicalizerPhase canonicalizer) {
        this.canonicalizer = canonicalizer;
    }

    /**
     * Correlation runs over the whole dominator tree first. Only nodes whose inputs changed are
     * then handed to the canonicalizer, which removes the branches made constant here.
     */
    protected void correlateInfeasiblePaths(StructuredGraph graph, MidTierContext context) {
        ControlFlowGraph cfg = ControlFlowGraph.compute(graph, false, false, true, false);
        EconomicSetNodeEventListener nodeChanges = new EconomicSetNodeEventListener(EnumSet.of(Graph.NodeEvent.INPUT_CHANGED));
        // The scope closes before canonicalization, so only rewrites made by the visitor are
        // recorded.
        try (Graph.NodeEventScope scope = graph.trackNodeEvents(nodeChanges)) {
            cfg.visitDominatorTreeDefault(new CorrelationVisitor(cfg));
        }
        canonicalizer.applyIncremental(graph, context, nodeChanges.getNodes());
    }

    /**
     * Walks the dominator tree, holding in ifStack the ifs that end blocks on the current path.
     * push adds at the head, so iteration runs from the nearest dominator outward.
     */
    private static final class CorrelationVisitor implements ControlFlowGraph.RecursiveVisitor<Object> {
        private final ControlFlowGraph cfg;
        private final Deque<IfNode> ifStack;
        private final int windowSize;

        private CorrelationVisitor(ControlFlowGraph cfg) {
            this.cfg = cfg;
            this.ifStack = new ArrayDeque<>();
            this.windowSize = InfeasiblePathOptions.InfeasiblePathCorrelationWindowSize.getValue(cfg.graph.getOptions());
        }

        @Override
        public Object enter(Block b) {
            IfNode ifNodeSuccessor = ifNodeFor(b);
            if (ifNodeSuccessor != null) {
                int windowCounter = 0;
                for (IfNode dominatingIf : ifStack) {
                    // Only dominating ifs whose two branches both reach the current if are
                    // correlated.
                    if (notDominatedByBranches(cfg, dominatingIf, ifNodeSuccessor)) {
                        correlateBranches(cfg, dominatingIf, ifNodeSuccessor);
                    }
                    // The counter is checked after each comparison, so with a window of 10 up to
                    // 12 dominating ifs are compared.
                    if (windowCounter++ > windowSize) {
                        // limit correlation work to avoid compile time explosion
                        break;
                    }
                }
                ifStack.push(ifNodeSuccessor);
            }
            return null;
        }

        @Override
        public void exit(Block b, Object value) {
            // Must mirror enter by popping the same block's if, which keeps the stack equal to the
            // current dominator path.
            IfNode ifNodeSuccessor = ifNodeFor(b);
            if (ifNodeSuccessor != null) {
                IfNode poppedNode = ifStack.pop();
                assert poppedNode == ifNodeSuccessor;
            }
        }
    }

    /**
     * Follows both ifs' successors in step, but only while each pair is two plain BeginNodes whose
     * blocks both end in an if.
     */
    private static void correlateBranches(ControlFlowGraph cfg, IfNode primaryIf, IfNode helperIf) {
        Deque<Pair<AbstractBeginNode, AbstractBeginNode>> worklist = new ArrayDeque<>();
        pushCorrelatedPaths(worklist, primaryIf, helperIf);

        if (!worklist.isEmpty()) {
            primaryIf.getDebug().log(DebugContext.DETAILED_LEVEL, "explore from %s(%s) / %s(%s)", primaryIf, primaryIf.condition(), helperIf, helperIf.condition());
        }
        while (!worklist.isEmpty()) {
            Pair<AbstractBeginNode, AbstractBeginNode> correlatedStarts = worklist.pop();
            AbstractBeginNode primaryTarget = correlatedStarts.getLeft();
            AbstractBeginNode helperTarget = correlatedStarts.getRight();

            if (primaryTarget instanceof BeginNode && helperTarget instanceof BeginNode) {
                primaryIf.getDebug().log(DebugContext.DETAILED_LEVEL, "visit correlated begins %s/%s", primaryTarget, helperTarget);
                IfNode primaryIfNodeSuccessor = ifNodeFor(cfg.blockFor(primaryTarget));
                IfNode helperIfNodeSuccessor = ifNodeFor(cfg.blockFor(helperTarget));
                if (primaryIfNodeSuccessor != null && helperIfNodeSuccessor != null) {
                    // A rewrite has already queued the surviving pair, so only pairs left
                    // unrewritten are expanded here.
                    if (!markInfeasibleBranch(cfg, primaryIfNodeSuccessor, helperIfNodeSuccessor, worklist)) {
                        pushCorrelatedPaths(worklist, primaryIfNodeSuccessor, helperIfNodeSuccessor);
                    }
                }
            }
        }
    }

    /**
     *
     * @param cfg control flow graph of the compiled graph
     * @param p primary if node -- will never be mutated
     * @param h helper if node whose branch may get elided
     * @param worklist pairs of correlated successors still to be explored
     * @return true if {@code h} was mutated due to correlation otherwise false
     */
    private static boolean markInfeasibleBranch(ControlFlowGraph cfg, IfNode p, IfNode h, Deque<Pair<AbstractBeginNode, AbstractBeginNode>> worklist) {
        // One successor of p must lead only to a control sink. When the true side sinks,
        // predecessorBranchResult is true and execution continues through p's false side.
        boolean predecessorBranchResult;
        Block predecessor = cfg.blockFor(p.trueSuccessor());
        if (endsInControlSink(predecessor)) {
            predecessorBranchResult = true;
        } else {
            predecessor = cfg.blockFor(p.falseSuccessor());
            if (endsInControlSink(predecessor)) {
                predecessorBranchResult = false;
            } else {
                return false;
            }
        }

        h.getDebug().log(DebugContext.DETAILED_LEVEL, "check infeasibility due to control sink on %s/%s", p, h);

        boolean logicForFlippedPredicate;
        // A match means h's outcome is fixed whenever control passes p on its non-sinking side.
        if (h.condition().implies(false, p.condition()) == TriState.get(predecessorBranchResult)) {
            /*
             * negation of h known to imply p true -> p false known to imply negation of h -> eliding
             * predicate h.
             */
            logicForFlippedPredicate = true;
        } else if (h.condition().implies(true, p.condition()) == TriState.get(predecessorBranchResult)) {
            // direct implies p false
            logicForFlippedPredicate = false;
        } else if (h.condition().recursivelyDataFlowEqualsUpTo(p.condition(), InputType.Guard)) {
            /*
             * Both conditions have equal data flow.
             */
            logicForFlippedPredicate = predecessorBranchResult;
        } else {
            return false;
        }
        // Making h's condition constant leaves h.getSuccessor(logicForFlippedPredicate) dead. The
        // surviving pair is appended at the worklist's tail, while push elsewhere adds at the
        // head.
        h.getDebug().log(DebugContext.INFO_LEVEL, "%s(%s) %b branch infeasible due to %s(%s)", h, h.condition(), logicForFlippedPredicate, p, p.condition());

        /*
         * The true and the false branch of the if node {@code h} are both mapped as possibly
         * feasible. Now that dominating branch {@code p} partially proved the branch this might
         * elide one of the subsequent branches hence logicForFlippedPredicate is reused in a
         * minimal condition rewrite. More elaborated rewrites can be done in the canonicalizer.
         */
        h.setCondition(LogicConstantNode.forBoolean(!logicForFlippedPredicate, h.graph()));

        // descend in p.getSuccessor(!predecessorBranchResult) /h.getSuccessor(!logicForFlippedPredicate)
        worklist.add(Pair.create(p.getSuccessor(!predecessorBranchResult), h.getSuccessor(!logicForFlippedPredicate)));
        return true;
    }

    /**
     * Follows blocks that have exactly one successor. Returns true only if that chain ends in a
     * block with no successors, and false at the first split or when the chain comes back to a
     * block it passed (a loop with no exit).
     */
    private static boolean endsInControlSink(Block predecessor) {
        Block current = predecessor;
        Set<Block> visited = new HashSet<>();
        while (current.getSuccessorCount() == 1 && visited.add(current)) {
            current = current.getFirstSuccessor();
        }

        return current.getSuccessorCount() == 0;
    }

    private static void pushCorrelatedPaths(Deque<Pair<AbstractBeginNode, AbstractBeginNode>> worklist, IfNode primary, IfNode helper) {
        // Passing the same if as both primary and helper throws here.
        GraalError.guarantee(primary != helper, "unexpected merging of paths");
        // When both ifs share one condition node their outcomes always agree, so each side pairs
        // with the same side.
        if (primary.condition() == helper.condition()) {
            worklist.push(Pair.create(primary.trueSuccessor(), helper.trueSuccessor()));
            worklist.push(Pair.create(primary.falseSuccessor(), helper.falseSuccessor()));
        } else {
            // normal implication
            TriState trueSuccessorSat = helper.condition().implies(false, primary.condition());
            if (trueSuccessorSat.isTrue()) {
                // helper true successor unsat by primary implied true successor sat
                worklist.push(Pair.create(primary.trueSuccessor(), helper.trueSuccessor()));
            } else if (trueSuccessorSat.isFalse()) {
                // helper true successor implies primary false successor
                worklist.push(Pair.create(primary.falseSuccessor(), helper.trueSuccessor()));
            }

            // negated implication
            TriState falseSuccessorSat = helper.condition().implies(true, primary.condition());
            if (falseSuccessorSat.isTrue()) {
                // helper false successor unsat by primary false successor sat
                worklist.push(Pair.create(primary.trueSuccessor(), helper.falseSuccessor()));
            } else if (falseSuccessorSat.isFalse()) {
                // helper false successor implies primary false successor
                worklist.push(Pair.create(primary.falseSuccessor(), helper.falseSuccessor()));
            }

            // Structural equality is used only when neither implication settled anything.
            if (!trueSuccessorSat.isKnown() && !falseSuccessorSat.isKnown() && helper.condition().recursivelyDataFlowEqualsUpTo(primary.condition(), InputType.Guard)) {
                // is obviously equal data flow -> correlate both sides
                worklist.push(Pair.create(primary.trueSuccessor(), helper.trueSuccessor()));
                worklist.push(Pair.create(primary.falseSuccessor(), helper.falseSuccessor()));
            }
        }
    }

    /**
     * Returns null when the block ends in anything other than an IfNode, and callers then skip the
     * block.
     */
    private static IfNode ifNodeFor(Block b) {
        FixedNode endNode = b.getEndNode();
        return endNode instanceof IfNode ? (IfNode) endNode : null;
    }

    /**
     * primaryIf comes from ifStack, so it already dominates helperIf.
     */
    private static boolean notDominatedByBranches(ControlFlowGraph cfg, IfNode primaryIf, IfNode helperIf) {
        // true if neither successor of primaryIf dominates helperIf
        return !AbstractControlFlowGraph.dominates(cfg.blockFor(primaryIf.trueSuccessor()), cfg.blockFor(helperIf)) &&
                        !AbstractControlFlowGraph.dominates(cfg.blockFor(primaryIf.falseSuccessor()), cfg.blockFor(helperIf));

    }

    @Override
    protected void run(StructuredGraph graph, MidTierContext context) {
        correlateInfeasiblePaths(graph, context);
    }
}

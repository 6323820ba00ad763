/*
 * Builds small loop graphs by hand and asks the mid-tier MidTierPeelPolicy and a
 * SimulationLoopPolicy created by reflection whether to peel, unswitch or partially unroll them.
 * loop() assembles a counted loop, optionally adding a first-iteration flag tested in a diamond,
 * an allocation carried on the backedge, or an early exit on a condition independent of the loop,
 * and returns the single LoopEx that LoopsData finds. The options passed to loop() end up in the
 * graph, where the policies read them. The invariantExit field is shared state that every loop()
 * call with an early exit overwrites, so a test must read it right after building the loop it
 * belongs to.
 */
package com.oracle.graal.enterprise.loops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.graalvm.collections.EconomicMap;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.nodes.BeginNode;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.EndNode;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.LogicNode;
import org.graalvm.compiler.nodes.LoopBeginNode;
import org.graalvm.compiler.nodes.LoopEndNode;
import org.graalvm.compiler.nodes.LoopExitNode;
import org.graalvm.compiler.nodes.MergeNode;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.ValuePhiNode;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.nodes.calc.ConditionalNode;
import org.graalvm.compiler.nodes.calc.IntegerEqualsNode;
import org.graalvm.compiler.nodes.calc.IntegerLessThanNode;
import org.graalvm.compiler.nodes.java.NewInstanceNode;
import org.graalvm.compiler.nodes.loop.LoopEx;
import org.graalvm.compiler.nodes.loop.LoopPolicies;
import org.graalvm.compiler.nodes.loop.LoopsData;
import org.graalvm.compiler.options.OptionKey;
import org.graalvm.compiler.options.OptionValues;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.options.PartialUnrollPhase.PartialUnrollOptions;

import jdk.vm.ci.runtime.JVMCI;

/**
 * The peeling, unswitching and unrolling rules of the mid-tier and high-tier loop policies, on a
 * counted loop {@code for (i = 0; i < n; i++)} that may hold a first-iteration flag tested in its
 * body, an allocation carried around the loop, or a loop-invariant early exit.
 */
class LoopPoliciesTest {
    /**
     * Condition n == 0 of the last loop built with an early exit; calls without one leave it
     * unchanged.
     */
    private LogicNode invariantExit;

    /**
     * frequency is stored on the LoopBeginNode and is what the rare-loop checks see; i starts at
     * 0, gets i + 1 on the backedge, and the header test i < n enters the body with probability
     * 0.9 or leaves through a LoopExitNode that returns.
     */
    private LoopEx loop(double frequency, boolean firstFlag, boolean allocation, boolean earlyExit, Object... keysAndValues) {
        EconomicMap<OptionKey<?>, Object> map = OptionValues.newOptionMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((OptionKey<?>) keysAndValues[i], keysAndValues[i + 1]);
        }
        OptionValues options = new OptionValues(map);
        StructuredGraph graph = new StructuredGraph.Builder(options, DebugContext.forOptions(options)).name("loop").build();
        // n is parameter 0 and is only read, so it is the same value in every iteration.
        ParameterNode n = graph.addWithoutUnique(new ParameterNode(0, StampPair.createSingle(StampFactory.forInteger(32))));
        LoopBeginNode loopBegin = graph.add(new LoopBeginNode());
        loopBegin.setLoopFrequency(frequency);
        EndNode entry = graph.add(new EndNode());
        graph.start().setNext(entry);
        loopBegin.addForwardEnd(entry);
        LoopEndNode loopEnd = graph.add(new LoopEndNode(loopBegin));

        // Phi inputs follow the header's ends, the forward entry first and then the LoopEndNode,
        // so 0 is the entry value and i + 1 the backedge value.
        ValuePhiNode i = graph.addWithoutUnique(new ValuePhiNode(StampFactory.forInteger(32), loopBegin));
        i.addInput(ConstantNode.forInt(0, graph));
        i.addInput(graph.addOrUnique(new AddNode(i, ConstantNode.forInt(1, graph))));

        BeginNode body = graph.add(new BeginNode());
        LoopExitNode exit = graph.add(new LoopExitNode(loopBegin));
        exit.setNext(graph.add(new ReturnNode(null)));
        IfNode test = graph.add(new IfNode(graph.addOrUnique(new IntegerLessThanNode(i, n)), body, exit, 0.9));
        FixedWithNextNode last = body;
        if (firstFlag) {
            // first is 1 on entry and 0 on the backedge, so first == 0 is false only in the first
            // iteration; after peeling one iteration it is a constant in both the peeled copy and
            // the loop.
            ValuePhiNode first = graph.addWithoutUnique(new ValuePhiNode(StampFactory.forInteger(32), loopBegin, ConstantNode.forInt(1, graph), ConstantNode.forInt(0, graph)));
            BeginNode thenBranch = graph.add(new BeginNode());
            BeginNode elseBranch = graph.add(new BeginNode());
            EndNode thenEnd = graph.add(new EndNode());
            EndNode elseEnd = graph.add(new EndNode());
            thenBranch.setNext(thenEnd);
            elseBranch.setNext(elseEnd);
            MergeNode merge = graph.add(new MergeNode());
            merge.addForwardEnd(thenEnd);
            merge.addForwardEnd(elseEnd);
            // The diamond's branches are empty and meet in merge, which becomes the point where
            // the rest of the body continues.
            body.setNext(graph.add(new IfNode(graph.addOrUnique(new IntegerEqualsNode(first, ConstantNode.forInt(0, graph))), thenBranch, elseBranch, 0.5)));
            last = merge;
        }
        if (allocation) {
            NewInstanceNode object = graph.add(new NewInstanceNode(JVMCI.getRuntime().getHostJVMCIBackend().getMetaAccess().lookupJavaType(Object.class), true));
            // The carried phi takes the int constant 0 on entry and the new object on the
            // backedge, with the object's stamp with its restrictions removed.
            graph.addWithoutUnique(new ValuePhiNode(object.stamp(org.graalvm.compiler.nodes.NodeView.DEFAULT).unrestricted(), loopBegin, ConstantNode.forInt(0, graph), object));
            last.setNext(object);
            last = object;
        }
        // Whatever ends the body, the BeginNode, the merge or the allocation, flows into the
        // backedge here.
        last.setNext(loopEnd);
        // With an early exit, the header first tests n == 0 with a 0.01 chance of leaving, and
        // only the stay branch reaches the counted test.
        if (earlyExit) {
            invariantExit = graph.addOrUnique(new IntegerEqualsNode(n, ConstantNode.forInt(0, graph)));
            LoopExitNode early = graph.add(new LoopExitNode(loopBegin));
            early.setNext(graph.add(new ReturnNode(null)));
            BeginNode stay = graph.add(new BeginNode());
            stay.setNext(test);
            loopBegin.setNext(graph.add(new IfNode(invariantExit, early, stay, 0.01)));
        } else {
            loopBegin.setNext(test);
        }
        // The graph holds exactly one loop, so index 0 is it.
        return new LoopsData(graph).loops().get(0);
    }

    private static boolean peel(LoopPolicies policy, LoopEx loop) {
        // The CFG comes from the loop's own LoopsData, so loop and CFG describe the same graph.
        return policy.shouldPeel(loop, loop.loopsData().getCFG(), null);
    }

    @Test
    void midTierPeelsForFoldsWithinBudget() {
        MidTierPeelPolicy policy = new MidTierPeelPolicy();
        // A simple counted loop only gains a safepoint fold in the peeled iteration.
        assertFalse(peel(policy, loop(10, false, false, false)));
        // The flag folds in the peeled iteration and, with the backedge value, in the loop.
        assertTrue(peel(policy, loop(10, true, false, false)));
        // At a frequency of 0.5 the loop runs too rarely to peel, even with the flag.
        assertFalse(peel(policy, loop(0.5, true, false, false)));
        // A PeelFoldFactor of 0 rules out peeling even when the flag would fold.
        assertFalse(peel(policy, loop(10, true, false, false, MidTierPeelPolicy.Options.PeelFoldFactor, 0)));
    }

    @Test
    void midTierForcesTrivialUnswitchingOfEarlyInvariantExit() {
        MidTierPeelPolicy policy = new MidTierPeelPolicy();
        LoopEx loop = loop(10, false, false, true);
        // The candidate is the if on the invariant condition n == 0 that sits before the counted
        // test.
        IfNode candidate = MidTierPeelPolicy.findUnswitchCandidate(loop);
        assertSame(invariantExit, candidate.condition());
        assertTrue(policy.shouldTryUnswitch(loop));
        // A lone candidate whose branch leaves the loop gives TRIVIAL rather than YES.
        assertEquals(LoopPolicies.UnswitchingDecision.TRIVIAL, policy.shouldUnswitch(loop, List.of(candidate)));
        LoopEx plain = loop(10, false, false, false);
        assertNull(MidTierPeelPolicy.findUnswitchCandidate(plain));
        assertFalse(policy.shouldTryUnswitch(plain));
    }

    @Test
    void midTierPartialUnrollingLimits() {
        MidTierPeelPolicy policy = new MidTierPeelPolicy();
        assertTrue(policy.shouldPartiallyUnroll(loop(10, true, false, false), null));
        // an empty loop, a rare loop, and a body above the size limit are not unrolled
        assertFalse(policy.shouldPartiallyUnroll(loop(10, false, false, false), null));
        assertFalse(policy.shouldPartiallyUnroll(loop(2, true, false, false), null));
        // A PartialUnrollMaxSizeMidTier of 5 is smaller than the flagged body with its diamond.
        assertFalse(policy.shouldPartiallyUnroll(loop(10, true, false, false, PartialUnrollOptions.PartialUnrollMaxSizeMidTier, 5), null));
        // UnrollEmptyLoops lifts the empty-body rule, so the plain loop is unrolled.
        assertTrue(policy.shouldPartiallyUnroll(loop(10, false, false, false, PartialUnrollOptions.UnrollEmptyLoops, true), null));
    }

    @Test
    void highTierPolicyPeelsLoopsCarryingAllocations() throws ReflectiveOperationException {
        // The policy class is loaded by name and built with its no-argument constructor; if it
        // cannot be loaded, tierClass skips the test.
        LoopPolicies policy = (LoopPolicies) EnterpriseTiersTest.tierClass("SimulationLoopPolicy").getConstructor().newInstance();
        assertTrue(peel(policy, loop(10, false, true, false)));
        // Unlike MidTierPeelPolicy, this policy peels for a carried allocation but not for the
        // first-iteration flag.
        assertFalse(peel(policy, loop(10, true, false, false)));

        // A lone if whose condition has another usage is not unswitched while infeasible path
        // correlation (a mid-tier option) is on.
        LoopEx loop = loop(10, false, false, true);
        // The only usage of n == 0 at this point is the IfNode at the loop header.
        IfNode candidate = (IfNode) invariantExit.usages().first();
        assertEquals(LoopPolicies.UnswitchingDecision.YES, policy.shouldUnswitch(loop, List.of(candidate)));
        StructuredGraph graph = loop.loopBegin().graph();
        // A ConditionalNode on the same condition gives it a second usage, which turns YES into
        // NO.
        graph.addWithoutUnique(new ConditionalNode(invariantExit, ConstantNode.forInt(1, graph), ConstantNode.forInt(2, graph)));
        assertEquals(LoopPolicies.UnswitchingDecision.NO, policy.shouldUnswitch(loop, List.of(candidate)));
        // Rebuilding makes a new graph and a new invariantExit, so candidate and graph are fetched
        // again; with InfeasiblePathCorrelation off, the same extra usage leaves the decision at
        // YES.
        loop = loop(10, false, false, true, EnterpriseTiersTest.key("EnterpriseMidTier$MidTierOptions", "InfeasiblePathCorrelation"), false);
        candidate = (IfNode) invariantExit.usages().first();
        graph = loop.loopBegin().graph();
        graph.addWithoutUnique(new ConditionalNode(invariantExit, ConstantNode.forInt(1, graph), ConstantNode.forInt(2, graph)));
        assertEquals(LoopPolicies.UnswitchingDecision.YES, policy.shouldUnswitch(loop, List.of(candidate)));
    }
}

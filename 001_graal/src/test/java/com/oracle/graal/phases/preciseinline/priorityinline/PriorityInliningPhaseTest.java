/*
 * Runs the priority inlining phase on graphs from InliningGraphs and checks which calls remain.
 * The phase is reached in three ways: through a full compile on a started backend, as the phase
 * found in the high tier, or with its exploration tree driven step by step. calledMethods reduces
 * a graph to the sorted names of its remaining call targets, which most assertions compare. Callee
 * graphs have to be registered with the graph builder that inlining asks before the phase runs.
 */
package com.oracle.graal.phases.preciseinline.priorityinline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.graalvm.compiler.hotspot.CompilerLauncher;
import org.graalvm.compiler.hotspot.HotSpotBackend;
import org.graalvm.compiler.hotspot.meta.HotSpotSuitesProvider;
import org.graalvm.compiler.java.GraphBuilderPhase;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.Invoke;
import org.graalvm.compiler.nodes.InvokeNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;
import org.graalvm.compiler.phases.tiers.HighTierContext;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.hotspot.HostStart;
import com.oracle.graal.enterprise.inlining.DeadInvokeNode;
import com.oracle.graal.enterprise.inlining.InlineCallSite;
import com.oracle.graal.enterprise.inlining.InlineTarget;
import com.oracle.graal.enterprise.inlining.PriorityInlineNode;
import com.oracle.graal.enterprise.loops.EnterpriseHighTier;

import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.amd64.AMD64.CPUFeature;

class PriorityInliningPhaseTest {

    /**
     * Sorting makes the result independent of node order; a method called twice appears twice.
     */
    private static List<String> calledMethods(StructuredGraph graph) {
        List<String> names = new ArrayList<>();
        for (InvokeNode invoke : graph.getNodes(InvokeNode.TYPE)) {
            names.add(invoke.callTarget().targetMethod().getName());
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Runs the phase the high tier holds on twoCalls(a) = 0 < a ? small(a) : big(a), small taken 9
     * times in 10; with method names given, a phase allowing only their invokes.
     */
    private static StructuredGraph runOnTwoCalls(InliningGraphs graphs, String... allowed) {
        // small is one add and big is forty, so big weighs far more against the budget.
        graphs.register(graphs.adds("small", 1));
        graphs.register(graphs.adds("big", 40));
        StructuredGraph root = graphs.branch("twoCalls", 0.9, "small", "big");
        // findPhase with true also searches nested suites; previous on the returned iterator gives
        // the matched phase, the one the high tier would run.
        BasePhase<? super HighTierContext> phase = new EnterpriseHighTier(graphs.options).findPhase(PriorityInliningPhase.class, true).previous();
        if (allowed.length > 0) {
            // The filter gets the graph and returns only the invokes whose target name is in
            // allowed, so only those are offered for inlining.
            phase = new PriorityInliningPhase(CanonicalizerPhase.create(), graphs.options, graph -> {
                List<Invoke> invokes = new ArrayList<>();
                for (InvokeNode invoke : graph.getNodes(InvokeNode.TYPE)) {
                    if (List.of(allowed).contains(invoke.callTarget().targetMethod().getName())) {
                        invokes.add(invoke);
                    }
                }
                return invokes;
            });
        }
        phase.apply(root, graphs.context());
        return root;
    }

    @Test
    void inlinesTheHotSmallCalleeWithinBudgetAndLeavesTheOther() {
        // through the compile of a started backend, whose graph builder hands out the callees' graphs
        InliningGraphs graphs = new InliningGraphs(PriorityInliningPhase.PriorityInliningOptions.UsePriorityInlining, true);
        // A backend for an AMD64 that has only SSE and SSE2.
        HotSpotBackend backend = HostStart.backend(new AMD64(EnumSet.of(CPUFeature.SSE, CPUFeature.SSE2), EnumSet.noneOf(AMD64.Flag.class)), graphs.options);
        HotSpotSuitesProvider suites = backend.getProviders().getSuites();
        // The callees are registered on the builder of the backend's default graph builder suite,
        // the one this compile asks for callee graphs.
        GraphBuilderPhase graphBuilder = (GraphBuilderPhase) suites.getDefaultGraphBuilderSuite().findPhase(GraphBuilderPhase.class).previous();
        graphBuilder.registerGraph(graphs.adds("small", 1)).registerGraph(graphs.adds("big", 40));
        StructuredGraph root = graphs.branch("twoCalls", 0.9, "small", "big");
        // The callback run after each tier does nothing here.
        CompilerLauncher.compile(root, suites.createSuites(graphs.options), backend, (tier, graph) -> {
        });
        // Only big remains a call, so the hot small call was inlined.
        assertEquals(List.of("big"), calledMethods(root));
        AddNode add = root.getNodes().filter(AddNode.class).first();
        // The first add left in the graph takes the root's parameter as its x input, so small's
        // body was spliced in with the argument substituted.
        assertEquals(root.getParameter(0), add.getX());
    }

    @Test
    void aHigherCoefficientWidensTheBudget() {
        // A coefficient of 100 lets big fit too, so no call is left.
        StructuredGraph root = runOnTwoCalls(new InliningGraphs(TunablePolicyFactory.Tunables.InliningCoefficient, 100.0));
        assertEquals(List.of(), calledMethods(root));
    }

    @Test
    void onlyAllowedInvokesAreInlined() {
        // With big the only allowed invoke, big is inlined even though it is the cold side, and
        // small stays a call.
        StructuredGraph root = runOnTwoCalls(new InliningGraphs(TunablePolicyFactory.Tunables.InliningCoefficient, 100.0), "big");
        assertEquals(List.of("small"), calledMethods(root));
    }

    @Test
    void recursiveCallsAreUnrolledUntilTheThresholdStopsThem() {
        InliningGraphs graphs = new InliningGraphs(TunablePolicyFactory.Tunables.InliningCoefficient, 10.0);
        // countDown's graph calls countDown on the then side, with probability 0.5 at every level.
        graphs.register(graphs.branch("countDown", 0.5, "countDown", null));
        StructuredGraph root = graphs.branch("countDown", 0.5, "countDown", null);
        new PriorityInliningPhase(CanonicalizerPhase.create(), graphs.options).apply(root, graphs.context());
        // each level halves the frequency; the level that falls below the threshold stays a call
        assertEquals(List.of("countDown"), calledMethods(root));
        // The root holds one if of its own, so more than two ifs means countDown's body was copied
        // in at least twice.
        assertTrue(root.getNodes().filter(IfNode.class).count() > 2);
    }

    @Test
    void aConstantArgumentSpecializesACopyOfTheCalleeAndDropsItsDeadCalls() {
        InliningGraphs graphs = new InliningGraphs();
        graphs.register(graphs.adds("big", 40));
        // select returns b when 0 < a and big(b) otherwise; the graph is kept to check afterwards
        // that it still holds its call.
        StructuredGraph shared = graphs.register(graphs.branch("select", 0.5, null, "big"));
        StructuredGraph root = graphs.graph("callsSelect");
        // The root calls select(1, b) at bci 3 and returns its result.
        InvokeNode invoke = InliningGraphs.invoke(root, "select", 3, ConstantNode.forInt(1, root), InliningGraphs.parameter(root, 0));
        root.start().setNext(invoke);
        invoke.setNext(root.add(new ReturnNode(invoke)));

        // The tree is driven by hand: expandRoot, then explore on the root's only call site.
        InliningTree tree = new InliningTree(root, graphs.context(), CanonicalizerPhase.create(), graphs.options, null);
        tree.expandRoot();
        PriorityInlineNode select = tree.explore((InlineCallSite) tree.getRoot().getSuccessors().get(0));
        // With a = 1 the specialized copy folds its test, so big is no longer called in it and
        // shows only as a DeadInvokeNode successor.
        assertEquals(List.of(), calledMethods(select.getGraph()));
        assertEquals(1, select.getSuccessors().count());
        assertTrue(select.getSuccessors().get(0) instanceof DeadInvokeNode);
        // The registered graph still calls big, so the specialization worked on a copy.
        assertEquals(List.of("big"), calledMethods(shared));
    }

    @Test
    void aCallAfterTheMergeOfABranchHasTheFrequencyOfTheCaller() {
        InliningGraphs graphs = new InliningGraphs();
        // small is taken 99 times in 100 and big the rest; warm is added after the merge of the
        // two.
        StructuredGraph root = graphs.branch("warmAfterTwoCalls", 0.99, "small", "big");
        ReturnNode ret = root.getNodes(ReturnNode.TYPE).first();
        InvokeNode warm = InliningGraphs.invoke(root, "warm", 30, ret.result());
        // warm goes before the return and takes over the returned value, so it runs on both paths.
        root.addBeforeFixed(ret, warm);
        ret.replaceFirstInput(ret.result(), warm);

        InliningTree tree = new InliningTree(root, graphs.context(), CanonicalizerPhase.create(), graphs.options, null);
        tree.expandRoot();
        for (InlineTarget site : tree.getRoot().getSuccessors()) {
            if (site.getInvoke() == warm) {
                // The two branch probabilities add up to 1 at the merge, so warm runs once per
                // call of the root.
                assertEquals(1.0, site.getFrequency(), 1e-9);
                return;
            }
        }
        throw new AssertionError("no call site for warm");
    }
}

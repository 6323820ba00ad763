/*
 * Tests inlining cost models on small inlining trees built from InliningGraphs.
 * BytecodeSwitchCostModel weighs calls made inside an interpreter-switch method.
 * CompositeCostModel combines several models. tree registers a 40-add method "big" and builds a
 * root that branches with probability 0.0001 between two calls. It then expands the root so its
 * call sites can be read by position. factors collects the five cost values in a fixed order so
 * one list comparison checks them all.
 */
package com.oracle.graal.enterprise.inliningcost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.inlining.InlineCallSite;
import com.oracle.graal.enterprise.inlining.InliningTreeNode;
import com.oracle.graal.phases.preciseinline.priorityinline.InliningGraphs;
import com.oracle.graal.phases.preciseinline.priorityinline.InliningTree;

class CostModelsTest {
    /**
     * JUnit creates a fresh test instance per test method, so each test starts with its own
     * InliningGraphs.
     */
    private final InliningGraphs graphs = new InliningGraphs();

    /** The tree of the method with its calls explored; the call sites come first in call order. */
    private InliningTree tree(String method, String thenMethod, String elseMethod) {
        // "big" is registered again on every call to tree; the first test calls tree twice.
        graphs.register(graphs.adds("big", 40));
        StructuredGraph root = graphs.branch(method, 0.0001, thenMethod, elseMethod);
        // The tree gets the graph builder's context, a canonicalizer and the builder's options.
        InliningTree tree = new InliningTree(root, graphs.context(), CanonicalizerPhase.create(), graphs.options, null);
        tree.expandRoot();
        return tree;
    }

    private static InlineCallSite site(InliningTree tree, int index) {
        // Position 0 is the call on the then-branch and position 1 the call on the else-branch.
        return (InlineCallSite) tree.getRoot().getSuccessors().get(index);
    }

    /** The five cost factors of a call site, in the order preparation, startup, frame, allocation, dispatch. */
    private static List<Double> factors(InlineCostModel model, InlineCallSite site) {
        return List.of(model.getPreparationCost(site), model.getStartupCost(site), model.getFrameCost(site), model.getAllocationCost(site), model.getDispatchCost(site));
    }

    @Test
    void callsInAnInterpreterSwitchWeighMoreAndCostNothingUnlessTheyCallABoundary() {
        InliningTree tree = tree("switchTwoCalls", "big", "boundaryCall");
        BytecodeSwitchCostModel model = new BytecodeSwitchCostModel();
        InlineCallSite big = site(tree, 0);
        // probability 0.0001 counts as 0.001; a callee over 50 bytes grows the weight with the root of its size
        double sizeFactor = Math.sqrt(InliningGraphs.method("big").getCodeSize() / 50.0);
        // The expected weight is 30 times 1000 times the size factor. For example, a code size of
        // 200 gives a factor of sqrt(4) = 2 and a weight of 60000.
        assertEquals(30 * 1000 * sizeFactor, model.getCallSiteWeight(big), 1e-6);
        // Only the preparation cost stays, at 0.0002; the other four factors are 0.
        assertEquals(List.of(0.0002, 0.0, 0.0, 0.0, 0.0), factors(model, big));

        InlineCallSite boundary = site(tree, 1);
        // A call to a boundary method keeps the neutral weight 1 and neutral factors, even inside
        // the switch.
        assertEquals(1.0, model.getCallSiteWeight(boundary));
        assertEquals(List.of(1.0, 1.0, 1.0, 1.0, 1.0), factors(model, boundary));

        InliningTreeNode explored = tree.explore(big);
        // Once the call is explored, the node's invocation weight is 10 * 1000, and the model
        // still allows inlining it.
        assertEquals(10 * 1000, model.getInvocationWeight(explored), 1e-6);
        assertFalse(model.forbidsInlining(explored));

        // The root "twoCalls" does not name a switch, so even the call to "big" gets neutral
        // values.
        InlineCallSite outside = site(tree("twoCalls", "small", "big"), 0);
        assertEquals(1.0, model.getCallSiteWeight(outside));
        assertEquals(List.of(1.0, 1.0, 1.0, 1.0, 1.0), factors(model, outside));
    }

    @Test
    void aCompositeMultipliesEveryFactorAndForbidsWhatOneModelForbids() {
        InliningTree tree = tree("switchTwoCalls", "big", "boundaryCall");
        InlineCallSite big = site(tree, 0);
        // The unit model contributes only factors of 1, so the composite's values equal the switch
        // model's.
        CompositeCostModel composite = new CompositeCostModel(List.of(new UnitCostModel(), new BytecodeSwitchCostModel()));
        // the interpreter switch's zero startup cost carries through the product
        assertEquals(List.of(0.0002, 0.0, 0.0, 0.0, 0.0), factors(composite, big));
        // The call-site weights combine the same way, so the composite's weight equals the switch
        // model's alone.
        assertEquals(new BytecodeSwitchCostModel().getCallSiteWeight(big), composite.getCallSiteWeight(big));

        // With no models, every product is the empty product 1 and nothing is forbidden.
        CompositeCostModel empty = new CompositeCostModel(List.of());
        assertEquals(List.of(1.0, 1.0, 1.0, 1.0, 1.0), factors(empty, big));
        assertEquals(1.0, empty.getCallSiteWeight(big));

        InliningTreeNode explored = tree.explore(big);
        assertFalse(empty.forbidsInlining(explored));
        // An anonymous model that forbids every node, used to show that a single veto is enough.
        InlineCostModel forbidding = new UnitCostModel() {
            @Override
            public boolean forbidsInlining(InliningTreeNode inliningTreeNode) {
                return true;
            }
        };
        assertTrue(new CompositeCostModel(List.of(new UnitCostModel(), forbidding)).forbidsInlining(explored));
        // Adding more unit models leaves the invocation weight at the switch model's 10 * 1000.
        assertEquals(10 * 1000, new CompositeCostModel(List.of(new UnitCostModel(), new BytecodeSwitchCostModel(), new UnitCostModel())).getInvocationWeight(explored), 1e-6);
    }
}

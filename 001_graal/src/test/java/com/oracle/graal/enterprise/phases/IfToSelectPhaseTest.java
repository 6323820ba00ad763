/*
 * Builds if/merge diamonds over two int parameters x and y and runs IfToSelectPhase as found
 * inside the enterprise high tier, with a loops-data provider as the only provider. newGraph must
 * run first, since diamond, less and returning all use the graph and parameters it makes. A
 * diamond that just chooses between two values is expected to become a ConditionalNode. The if is
 * expected to stay when a branch holds a store, when the misprediction cost factor is lowered by
 * option name, or when a loop phi's back-edge input is not arithmetic.
 */
package com.oracle.graal.enterprise.phases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Map;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.nodes.BeginNode;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.EndNode;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.LogicNode;
import org.graalvm.compiler.nodes.LoopBeginNode;
import org.graalvm.compiler.nodes.LoopEndNode;
import org.graalvm.compiler.nodes.LoopExitNode;
import org.graalvm.compiler.nodes.MergeNode;
import org.graalvm.compiler.nodes.NamedLocationIdentity;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.ValuePhiNode;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.nodes.calc.ConditionalNode;
import org.graalvm.compiler.nodes.calc.IntegerLessThanNode;
import org.graalvm.compiler.nodes.calc.SubNode;
import org.graalvm.compiler.nodes.memory.WriteNode;
import org.graalvm.compiler.nodes.memory.address.OffsetAddressNode;
import org.graalvm.compiler.nodes.spi.LoopsDataProvider;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.options.OptionsParser;
import org.graalvm.compiler.phases.tiers.HighTierContext;
import org.graalvm.compiler.phases.util.Providers;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.loops.EnterpriseHighTier;

/**
 * If-to-select run as the high tier runs it, on diamonds built by hand.
 */
class IfToSelectPhaseTest {
    /**
     * Replaced by newGraph at the start of each test; the loop test calls it once per round.
     */
    private StructuredGraph graph;
    private ParameterNode x;
    private ParameterNode y;

    /**
     * Options are given by name; unnamed ones keep their defaults.
     */
    private void newGraph(Map<String, String> options) {
        OptionValues values = OptionsParser.parseOptions(options);
        graph = new StructuredGraph.Builder(values, DebugContext.forOptions(values)).build();
        x = graph.addWithoutUnique(new ParameterNode(0, StampPair.createSingle(StampFactory.forInteger(32))));
        y = graph.addWithoutUnique(new ParameterNode(1, StampPair.createSingle(StampFactory.forInteger(32))));
    }

    /**
     * An if after {@code before} whose true branch (holding {@code trueBody}, if any) and false
     * branch end at a merge; gives the merge's phi of {@code t} and {@code f}.
     */
    private ValuePhiNode diamond(FixedWithNextNode before, LogicNode condition, ValueNode t, ValueNode f, FixedWithNextNode trueBody) {
        // Only the true side gets a begin and may hold a body; the false side is a bare end.
        EndNode trueEnd = graph.add(new EndNode());
        EndNode falseEnd = graph.add(new EndNode());
        BeginNode trueBegin = graph.add(new BeginNode());
        FixedWithNextNode last = trueBegin;
        if (trueBody != null) {
            trueBegin.setNext(trueBody);
            last = trueBody;
        }
        last.setNext(trueEnd);
        // The if is linked as before's next, so before must have no successor yet; the nested test
        // clears one first. Each side gets probability 0.5.
        before.setNext(graph.add(new IfNode(condition, trueBegin, falseEnd, 0.5)));
        MergeNode merge = graph.add(new MergeNode());
        // Ends are added true side first, so the phi's input 0 is t and input 1 is f; the nested
        // test relies on this when it sets input 0.
        merge.addForwardEnd(trueEnd);
        merge.addForwardEnd(falseEnd);
        return graph.addWithoutUnique(new ValuePhiNode(StampFactory.forInteger(32), merge, t, f));
    }

    /**
     * The return becomes the merge's successor, so the merge must not have one yet.
     */
    private ReturnNode returning(ValuePhiNode phi) {
        ReturnNode ret = graph.add(new ReturnNode(phi));
        phi.merge().setNext(ret);
        return ret;
    }

    /**
     * addOrUnique hands back an existing equal comparison, so calls with the same operands give
     * the same node; the tests compare conditions by identity this way.
     */
    private LogicNode less(ValueNode a, ValueNode b) {
        return graph.addOrUnique(new IntegerLessThanNode(a, b));
    }

    /** Runs the IfToSelectPhase the high tier holds under the graph's options. */
    private void ifToSelect() {
        // Only the loops-data provider is set; every other provider is null.
        Providers providers = new Providers(null, null, null, null, null, null, null, null, null, null, new LoopsDataProvider());
        // The recursive findPhase gives an iterator after the phase, so previous() is the phase,
        // applied alone.
        new EnterpriseHighTier(graph.getOptions()).findPhase(IfToSelectPhase.class, true).previous().apply(graph, new HighTierContext(providers, null, null));
    }

    @Test
    void diamondChoosingBetweenTwoValuesBecomesAConditional() {
        newGraph(Map.of());
        // x < y ? x + y : x - y, with nothing in either branch.
        ReturnNode ret = returning(diamond(graph.start(), less(x, y), graph.addOrUnique(new AddNode(x, y)), graph.addOrUnique(new SubNode(x, y)), null));
        ifToSelect();
        ConditionalNode select = assertInstanceOf(ConditionalNode.class, ret.result());
        // Same node, since less uniques equal comparisons.
        assertSame(less(x, y), select.condition());
        assertInstanceOf(AddNode.class, select.trueValue());
        assertInstanceOf(SubNode.class, select.falseValue());
        assertEquals(0, graph.getNodes().filter(IfNode.class).count());
        // If and merge are both gone: the return follows start directly.
        assertSame(ret, graph.start().next());
    }

    @Test
    void diamondWithASideEffectInABranchStays() {
        newGraph(Map.of());
        // A store in the true branch, using x as base and y as offset, is a side effect the select
        // cannot keep.
        WriteNode store = graph.add(new WriteNode(graph.addOrUnique(new OffsetAddressNode(x, y)), NamedLocationIdentity.mutable("field"), x, null));
        ReturnNode ret = returning(diamond(graph.start(), less(x, y), x, y, store));
        ifToSelect();
        assertInstanceOf(ValuePhiNode.class, ret.result());
        assertEquals(1, graph.getNodes().filter(IfNode.class).count());
    }

    @Test
    void mispredictionCostFactorSetByNameDecides() {
        // select 1 + add 1 + sub 1 = 3 against if 1 + (add 1 + sub 1) / 2 + factor * 2 * 0.5
        newGraph(Map.of("MaxMispredictionCostIncreaseFactor", "0.9"));
        // With factor 0.9 the if costs 1 + (1 + 1) / 2 + 0.9 × 2 × 0.5 = 2.9, below the select's
        // 3, so the phi stays.
        ReturnNode ret = returning(diamond(graph.start(), less(x, y), graph.addOrUnique(new AddNode(x, y)), graph.addOrUnique(new SubNode(x, y)), null));
        ifToSelect();
        assertInstanceOf(ValuePhiNode.class, ret.result());
    }

    @Test
    void nestedDiamondCollapsesBeforeTheOuterOne() {
        newGraph(Map.of());
        // x < y ? (y < x ? x : y) : x + y, the inner diamond in the outer true branch
        ValuePhiNode outer = diamond(graph.start(), less(x, y), x, graph.addOrUnique(new AddNode(x, y)), null);
        ReturnNode ret = returning(outer);
        // The outer true branch is its begin followed by its end; the end is unlinked so the inner
        // diamond can go after the begin.
        BeginNode outerTrue = (BeginNode) ((IfNode) graph.start().next()).trueSuccessor();
        FixedNode outerTrueEnd = outerTrue.next();
        outerTrue.setNext(null);
        ValuePhiNode inner = diamond(outerTrue, less(y, x), x, y, null);
        // The inner merge then leads on to the outer true end.
        inner.merge().setNext(outerTrueEnd);
        // Input 0 is the outer true side, so the inner phi becomes the outer true value.
        outer.setValueAt(0, inner);
        ifToSelect();
        ConditionalNode select = assertInstanceOf(ConditionalNode.class, ret.result());
        // The inner select sits as the outer true value, so the inner diamond was turned into a
        // select and the outer one then became a plain value choice too.
        assertSame(less(y, x), assertInstanceOf(ConditionalNode.class, select.trueValue()).condition());
        assertEquals(0, graph.getNodes().filter(IfNode.class).count());
    }

    @Test
    void loopPhiIsMergedOnlyWhenItsInLoopInputsAreArithmetic() {
        // Same loop twice: first with i - 1 on the second back edge, then with k.
        for (boolean arithmetic : new boolean[]{true, false}) {
            // i = x; k = y; while (i < y) { i = x < y ? i + 1 : (arithmetic ? i - 1 : k); }
            newGraph(Map.of());
            LoopBeginNode loop = graph.add(new LoopBeginNode());
            EndNode entry = graph.add(new EndNode());
            graph.start().setNext(entry);
            loop.addForwardEnd(entry);
            ValuePhiNode i = graph.addWithoutUnique(new ValuePhiNode(StampFactory.forInteger(32), loop));
            ValuePhiNode k = graph.addWithoutUnique(new ValuePhiNode(StampFactory.forInteger(32), loop));
            LoopExitNode exit = graph.add(new LoopExitNode(loop));
            // The loop's result is i, returned after the exit.
            exit.setNext(graph.add(new ReturnNode(i)));
            BeginNode body = graph.add(new BeginNode());
            // Loop test i < y: the body with probability 0.9, otherwise out.
            loop.setNext(graph.add(new IfNode(less(i, y), body, exit, 0.9)));
            // Both successors of the body's if are loop ends, so its two branches are the loop's
            // two back edges and feed i's two back-edge inputs.
            body.setNext(graph.add(new IfNode(less(x, y), graph.add(new LoopEndNode(loop)), graph.add(new LoopEndNode(loop)), 0.5)));
            ValueNode other = arithmetic ? graph.addOrUnique(new SubNode(i, ConstantNode.forInt(1, graph))) : k;
            // i takes x on entry and, per back edge, i + 1 and then the other value.
            for (ValueNode value : new ValueNode[]{x, graph.addOrUnique(new AddNode(i, ConstantNode.forInt(1, graph))), other}) {
                i.addInput(value);
            }
            // k is y on entry and itself on both back edges, so it never changes.
            for (ValueNode value : new ValueNode[]{y, k, k}) {
                k.addInput(value);
            }
            ifToSelect();
            // When arithmetic, the body's if turns into a select and only the loop test remains;
            // otherwise both ifs stay.
            assertEquals(arithmetic ? 1 : 2, graph.getNodes().filter(IfNode.class).count());
            // The merged back-edge value lands in i's input 1 as a ConditionalNode.
            assertEquals(arithmetic, i.valueAt(1) instanceof ConditionalNode);
        }
    }
}

/*
 * Builds graphs of the form start, one fixed node, return, and runs AllocationVectorizationPhase
 * as found inside the enterprise mid tier. The providers hold only meta access and replacements
 * whose vector snippet templates are registered over those same providers. FilledArrayNode is a
 * floating node pointing at a NewArrayNode, which the phase takes as an allocation filled in a
 * loop. The cases check that such an allocation is swapped in place for a NewArrayFillNode, that
 * the VectorizeAllocation option or an allocation without fillContents keeps the NewArrayNode, and
 * that a VectorIntrinsicNode is inlined from its snippet even with allocation vectorization off.
 */
package com.oracle.graal.enterprise.phases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Map;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.hotspot.HotSpotReplacementsImpl;
import org.graalvm.compiler.graph.NodeSourcePosition;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.FrameState;
import org.graalvm.compiler.nodes.Invoke;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.FloatingNode;
import org.graalvm.compiler.nodes.java.AbstractNewArrayNode;
import org.graalvm.compiler.nodes.java.NewArrayNode;
import org.graalvm.compiler.nodes.spi.Replacements;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.options.OptionsParser;
import org.graalvm.compiler.phases.PhaseSuite;
import org.graalvm.compiler.phases.tiers.MidTierContext;
import org.graalvm.compiler.phases.util.Providers;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.arrayfill.NewArrayFillNode;
import com.oracle.graal.enterprise.compiler.arrays.ArrayStamp;
import com.oracle.graal.enterprise.loops.EnterpriseMidTier;
import com.oracle.graal.vector.replacements.ArrayNodeProvider;
import com.oracle.graal.vector.replacements.VectorIntrinsicNode;
import com.oracle.graal.vector.replacements.VectorSnippets;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.runtime.JVMCI;

/**
 * Allocation vectorization run as the mid tier runs it. Nothing in the build hands the phase an
 * allocation filled in a loop yet, so a node standing for the loop vectorizer's finding does.
 */
class AllocationVectorizationPhaseTest {
    /**
     * Meta access of the running JVMCI host backend; it gives the int array type and the int array
     * base offset.
     */
    static final MetaAccessProvider META = JVMCI.getRuntime().getHostJVMCIBackend().getMetaAccess();

    /** An allocation of ints the loop vectorizer found filled, element by element, up to its length. */
    @NodeInfo
    static final class FilledArrayNode extends FloatingNode implements ArrayNodeProvider {
        static final NodeClass<FilledArrayNode> TYPE = NodeClass.create(FilledArrayNode.class);
        /**
         * As an input edge, the allocation counts this node among its usages.
         */
        @Input AbstractNewArrayNode array;

        FilledArrayNode(AbstractNewArrayNode array) {
            // A void stamp: the node carries no value, only its link to the allocation.
            super(TYPE, StampFactory.forVoid());
            this.array = array;
        }

        // @formatter:off
        @Override public ValueNode getLength() { return array.length(); }
        /**
         * Offset and element size are always those of int arrays, whatever the allocation's
         * element type; no array stamp is given.
         */
        @Override public int getArrayBaseOffset() { return META.getArrayBaseOffset(JavaKind.Int); }
        @Override public int getElementSize() { return JavaKind.Int.getByteCount(); }
        @Override public ArrayStamp getArrayStamp() { return null; }
        @Override public AbstractNewArrayNode getNewArrayNode() { return array; }
        // @formatter:on
    }

    /**
     * Replaced by allocation and by the intrinsic test; returning and vectorize always work on the
     * graph made last.
     */
    private StructuredGraph graph;
    /**
     * Kept so a test can check that the fill node reuses the very same length node.
     */
    private ParameterNode length;

    /**
     * Options are parsed from names, so anything not named keeps its default; an empty map leaves
     * allocation vectorization at its default.
     */
    private static StructuredGraph newGraph(Map<String, String> options) {
        OptionValues values = OptionsParser.parseOptions(options);
        return new StructuredGraph.Builder(values, DebugContext.forOptions(values)).build();
    }

    /** Allocates {@code new int[length]}, with or without filling it, and returns it. */
    private ReturnNode allocation(Map<String, String> options, boolean fillContents) {
        graph = newGraph(options);
        length = graph.addWithoutUnique(new ParameterNode(0, StampPair.createSingle(StampFactory.forKind(JavaKind.Int))));
        // fillContents is passed to the allocation; the test where it is false expects the
        // allocation to stay.
        return returning(graph.add(new NewArrayNode(META.lookupJavaType(int.class), length, fillContents)));
    }

    /**
     * Makes the value the only fixed node between start and the return, and the return's result.
     */
    private ReturnNode returning(FixedWithNextNode value) {
        ReturnNode ret = graph.add(new ReturnNode(value));
        graph.start().setNext(value);
        value.setNext(ret);
        return ret;
    }

    /** Runs the phase the mid tier holds, with the vector templates registered as the lowerer registers them. */
    @SuppressWarnings("unchecked")
    private void vectorize(StructuredGraph snippet) {
        // Only a method named maskedCopy gets an inline graph, the given snippet, which may be
        // null; every other method gets none.
        Replacements replacements = new HotSpotReplacementsImpl() {
            @Override
            public StructuredGraph getInlineSubstitution(ResolvedJavaMethod method, int invokeBci, Invoke.InlineControl inlineControl, boolean trackNodeSourcePosition,
                            NodeSourcePosition replaceePosition, StructuredGraph.AllowAssumptions allowAssumptions, OptionValues options) {
                return method.getName().equals("maskedCopy") ? snippet : null;
            }
        };
        // Only meta access and the replacements are set; every other provider is null.
        Providers providers = new Providers(META, null, null, null, null, null, replacements, null, null, null, null);
        // The templates are built with the graph's options and the same providers that hold these
        // replacements.
        replacements.registerSnippetTemplateCache(new VectorSnippets.Templates(graph.getOptions(), null, providers, null, null));
        // The mid tier holds the phase inside a suite of vectorization phases.
        PhaseSuite<MidTierContext> group = (PhaseSuite<MidTierContext>) new EnterpriseMidTier(graph.getOptions()).findPhase(AllocationVectorizationPhase.class, true).previous();
        // The recursive findPhase yields the enclosing suite through previous(); the second
        // findPhase finds the phase inside it, and only that phase is applied, not the rest of the
        // group.
        group.findPhase(AllocationVectorizationPhase.class).previous().apply(graph, new MidTierContext(providers, null, null, null));
    }

    @Test
    void filledAllocationBecomesAFillingAllocation() {
        ReturnNode ret = allocation(Map.of(), true);
        NewArrayNode array = (NewArrayNode) ret.result();
        // The allocation's state before must pass to the fill node, which the asserts below check
        // by identity.
        FrameState state = graph.add(new FrameState(0));
        array.setStateBefore(state);
        // Stands for the loop vectorizer's finding; it is linked only to the allocation.
        graph.addWithoutUnique(new FilledArrayNode(array));
        // No intrinsic here, so no snippet is needed.
        vectorize(null);
        NewArrayFillNode fill = assertInstanceOf(NewArrayFillNode.class, ret.result());
        // The fill took the allocation's place in control flow, right after start.
        assertSame(fill, graph.start().next());
        assertSame(length, fill.length());
        assertSame(state, fill.stateBefore());
        assertSame(array.stamp(NodeView.DEFAULT), fill.stamp(NodeView.DEFAULT));
        // The old allocation is deleted, not just unlinked.
        assertFalse(array.isAlive());
    }

    @Test
    void allocationStaysWhenSwitchedOffOrNotFilled() {
        // First case: option switched off, contents filled.
        ReturnNode ret = allocation(Map.of("VectorizeAllocation", "false"), true);
        graph.addWithoutUnique(new FilledArrayNode((NewArrayNode) ret.result()));
        vectorize(null);
        assertInstanceOf(NewArrayNode.class, ret.result());

        // Second case: option at its default, contents not filled; a fresh graph replaces the
        // first.
        ret = allocation(Map.of(), false);
        graph.addWithoutUnique(new FilledArrayNode((NewArrayNode) ret.result()));
        vectorize(null);
        assertInstanceOf(NewArrayNode.class, ret.result());
    }

    @Test
    void vectorIntrinsicIsLoweredEvenWhenAllocationsAreNot() {
        // The snippet's graph, as the replacements hand it out: it returns its destination array.
        StructuredGraph snippet = newGraph(Map.of());
        // The snippet just returns its parameter 1, so after inlining the result should be the
        // intrinsic's matching argument; the test expects array.
        snippet.start().setNext(snippet.add(new ReturnNode(snippet.addWithoutUnique(new ParameterNode(1, StampPair.createSingle(StampFactory.objectNonNull()))))));
        // Allocation vectorization off: the intrinsic must still be lowered.
        graph = newGraph(Map.of("VectorizeAllocation", "false"));
        ParameterNode array = graph.addWithoutUnique(new ParameterNode(0, StampPair.createSingle(StampFactory.objectNonNull())));
        ParameterNode mask = graph.addWithoutUnique(new ParameterNode(1, StampPair.createSingle(StampFactory.forKind(JavaKind.Long))));
        ReturnNode ret = returning(graph.add(new VectorIntrinsicNode(JavaKind.Int, mask, array, array, mask)));
        vectorize(snippet);
        assertSame(array, ret.result());
        // The intrinsic is gone from control flow as well, the return following start directly,
        // and no VectorIntrinsicNode is left.
        assertSame(ret, graph.start().next());
        assertEquals(0, graph.getNodes().filter(VectorIntrinsicNode.class).count());
    }
}

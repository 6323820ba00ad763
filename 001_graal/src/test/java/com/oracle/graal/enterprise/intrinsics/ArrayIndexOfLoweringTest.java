/*
 * Checks that ArrayIndexOfLowering replaces an array search node with its inline substitution only
 * when the target has AVX and the node is such a search. The replacements are a
 * HotSpotReplacementsImpl subclass that hands out, for indexOfByte, a graph returning its
 * fromIndex parameter, and null for anything else. After a successful lowering, the return must
 * therefore read fromIndex directly. A template cache is registered on those replacements. A local
 * LoweringTool reports the mid tier and has no last fixed node or guard anchor. Three calls then
 * cover: no AVX, a node that is not a search, and the successful case.
 */
package com.oracle.graal.enterprise.intrinsics;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.List;

import org.graalvm.collections.EconomicMap;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.graph.NodeSourcePosition;
import org.graalvm.compiler.hotspot.HotSpotReplacementsImpl;
import org.graalvm.compiler.hotspot.meta.HotSpotProviders;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.Invoke;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.extended.AnchoringNode;
import org.graalvm.compiler.nodes.spi.CoreProvidersImpl;
import org.graalvm.compiler.nodes.spi.LoweringTool;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.util.Providers;
import org.graalvm.compiler.replacements.ArrayIndexOfDispatchNode;
import org.junit.jupiter.api.Test;

import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.code.TargetDescription;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.runtime.JVMCI;

class ArrayIndexOfLoweringTest {
    /**
     * An empty option map, so every option keeps its default.
     */
    private static final OptionValues OPTIONS = new OptionValues(EconomicMap.create());

    private static StructuredGraph graph() {
        return new StructuredGraph.Builder(OPTIONS, DebugContext.forOptions(OPTIONS)).build();
    }

    private static TargetDescription amd64(AMD64.CPUFeature... features) {
        // SSE2 is always included, so amd64() with no arguments gives an SSE2-only target.
        EnumSet<AMD64.CPUFeature> set = EnumSet.of(AMD64.CPUFeature.SSE2, features);
        return new TargetDescription(new AMD64(set, EnumSet.noneOf(AMD64.Flag.class)), true, 16, 4096, true);
    }

    private static ValueNode parameter(StructuredGraph graph, int index) {
        // Adds a fresh int parameter at the given index; addWithoutUnique keeps it from being
        // merged with an equal node.
        return graph.addWithoutUnique(new ParameterNode(index, StampPair.createSingle(StampFactory.forKind(JavaKind.Int))));
    }

    @Test
    void withAvxTheLowererReplacesASearchByItsSnippetAndWithoutItLeavesIt() {
        // The byte search snippet as the replacements hand it out: it returns its fromIndex.
        StructuredGraph snippet = graph();
        // The snippet body is just start followed by a return of parameter 2, the same index the
        // search passes as fromIndex.
        snippet.start().setNext(snippet.add(new ReturnNode(parameter(snippet, 2))));
        HotSpotReplacementsImpl replacements = new HotSpotReplacementsImpl() {
            @Override
            public StructuredGraph getInlineSubstitution(ResolvedJavaMethod method, int invokeBci, Invoke.InlineControl inlineControl, boolean trackNodeSourcePosition,
                            NodeSourcePosition replaceePosition, StructuredGraph.AllowAssumptions allowAssumptions, OptionValues options) {
                // Every other method gets null, so no other substitution can be inlined.
                return method.getName().equals("indexOfByte") ? snippet : null;
            }
        };
        // Providers receive only meta access and the replacements; the remaining slots are null.
        HotSpotProviders providers = new HotSpotProviders(new Providers(JVMCI.getRuntime().getHostJVMCIBackend().getMetaAccess(), null, null, null, null, null, replacements, null, null, null, null));
        // The cache is built with the SSE2-only target.
        replacements.registerSnippetTemplateCache(new ArrayIndexOfSnippets.ArrayIndexOfTemplateCache(OPTIONS, List.of(), providers, null, amd64(), 32));
        // A minimal LoweringTool over the same providers, so the lowering reads the replacements
        // registered above.
        final class Tool extends CoreProvidersImpl implements LoweringTool {
            Tool() {
                super(providers);
            }

            @Override
            public LoweringStage getLoweringStage() {
                return StandardLoweringStage.MID_TIER;
            }

            @Override
            public FixedNode lastFixedNode() {
                return null;
            }

            @Override
            public AnchoringNode getCurrentGuardAnchor() {
                return null;
            }
        }

        StructuredGraph graph = graph();
        ValueNode fromIndex = parameter(graph, 2);
        // The search node takes parameters 0 to 3, with fromIndex as the third argument, matching
        // parameter 2 in the snippet.
        ArrayIndexOfDispatchNode search = graph.add(new ArrayIndexOfDispatchNode(JavaKind.Byte, parameter(graph, 0), parameter(graph, 1), fromIndex, parameter(graph, 3)));
        ReturnNode ret = graph.add(new ReturnNode(search));
        // The fixed chain runs start, search, return, so inlining the snippet has to reconnect
        // start to the return.
        graph.start().setNext(search);
        search.setNext(ret);

        // An empty anonymous body, so only the lowering's inherited behaviour is exercised.
        ArrayIndexOfLowering lowering = new ArrayIndexOfLowering() {
        };
        // Without AVX the lowering returns false and leaves the graph unchanged.
        assertFalse(lowering.lowerVectorNode(search, new Tool(), () -> amd64()));
        // A node that is not an array search is refused even with AVX.
        assertFalse(lowering.lowerVectorNode(ret, new Tool(), () -> amd64(AMD64.CPUFeature.AVX)));
        // With AVX the search is lowered. The node is removed, the return now reads fromIndex
        // through the snippet, and start links straight to the return.
        assertTrue(lowering.lowerVectorNode(search, new Tool(), () -> amd64(AMD64.CPUFeature.AVX)));
        assertFalse(search.isAlive());
        assertSame(fromIndex, ret.result());
        assertSame(ret, graph.start().next());
    }
}

/*
 * Checks that starting an AArch64 target through CompilerLauncher yields the enterprise backend,
 * with its providers, tiers and low-tier phase order wired up, and that it emits the expected
 * instruction text. The first test follows one backend from start to compiling the sample graph;
 * the second starts one backend with ASIMD and one without to see which LIR generator and match
 * rules each gets; the third emits code for a sixteen-byte vector compare collected into a bit
 * mask.
 */
package com.oracle.graal.enterprise.hotspot.aarch64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.EnumSet;
import java.util.List;

import org.graalvm.compiler.core.aarch64.AArch64NodeMatchRules;
import org.graalvm.compiler.core.common.GraalOptions;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.core.gen.NodeLIRBuilder;
import org.graalvm.compiler.hotspot.CompilerLauncher;
import org.graalvm.compiler.hotspot.HotSpotBackend;
import org.graalvm.compiler.hotspot.meta.HotSpotProviders;
import org.graalvm.compiler.lir.gen.LIRGenerationResult;
import org.graalvm.compiler.lir.gen.LIRGeneratorTool;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.common.AddressLoweringByUsePhase;
import org.graalvm.compiler.phases.schedule.SchedulePhase;
import org.graalvm.compiler.phases.tiers.Suites;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.aarch643.AArch64LIRGenerator;
import com.oracle.graal.enterprise.common.EnterpriseLoweringProvider;
import com.oracle.graal.enterprise.hotspot.HostStart;
import com.oracle.graal.enterprise.loop.EnterpriseLoopsDataProvider;
import com.oracle.graal.enterprise.loops.EnterpriseHighTier;
import com.oracle.graal.enterprise.loops.EnterpriseLowTier;
import com.oracle.graal.enterprise.loops.EnterpriseMidTier;
import com.oracle.graal.enterprise.loops.PathProfileInstrumentation;
import com.oracle.graal.enterprise.lowering.LowTierLowering;
import com.oracle.graal.enterprise.redundancy.EnterprisePhase;
import com.oracle.graal.enterprise.simd.VectorAArch64MatchRules;
import com.oracle.graal.enterprise.stringopt.StringConcatPlugin;
import com.oracle.graal.enterprise.vector.AArch64VectorLengthProvider;
import com.oracle.graal.enterprise.vectorplugins.VectorBitsNode;
import com.oracle.graal.enterprise.vectorplugins.VectorEqualsNode;
import com.oracle.graal.enterprise.vectorplugins.VectorStamp;

import jdk.vm.ci.aarch64.AArch64;
import jdk.vm.ci.aarch64.AArch64.CPUFeature;
import jdk.vm.ci.code.TargetDescription;
import jdk.vm.ci.runtime.JVMCI;

/** The AArch64 start, on whatever machine: the host finds the factory named "enterprise" through ServiceLoader and builds the backend with it. */
class EnterpriseAArch64StartTest {

    /**
     * One backend and one suite set are checked through to the sample compile, so the emitted code
     * reflects the providers asserted along the way.
     */
    @Test
    void hostBuildsTheEnterpriseBackendThatCompilesTheSample() throws NoSuchMethodException {
        // The lowerer must report this very TargetDescription object, not an equal copy.
        TargetDescription target = CompilerLauncher.target("aarch64");
        HotSpotBackend backend = CompilerLauncher.start(target, HostStart.OPTIONS);
        HotSpotProviders providers = backend.getProviders();
        assertInstanceOf(EnterpriseAArch64Backend.class, backend);
        // The lowerer hands the phases the AArch64 cost model and the lowering code the target.
        EnterpriseLoweringProvider lowerer = assertInstanceOf(EnterpriseLoweringProvider.class, providers.getLowerer());
        assertInstanceOf(AArch64VectorLengthProvider.class, lowerer.getCostModel());
        assertSame(target, lowerer.getTarget());
        // The hooks written without @Override are the ones the host calls.
        assertInstanceOf(EnterpriseLoopsDataProvider.class, providers.getLoopsDataProvider());
        assertInstanceOf(PathProfileInstrumentation.class, backend.getRuntime().getInstrumentation());
        // The plugin looked up for StringBuilder.append(String) must be the string concatenation
        // plugin.
        assertInstanceOf(StringConcatPlugin.class, providers.getGraphBuilderPlugins().getInvocationPlugins().lookupInvocation(
                        JVMCI.getRuntime().getHostJVMCIBackend().getMetaAccess().lookupJavaMethod(StringBuilder.class.getMethod("append", String.class))));
        // Built with the shared default options; the stressed suites below differ only in
        // StressTestEarlyReads.
        Suites suites = providers.getSuites().createSuites(HostStart.OPTIONS);
        assertInstanceOf(EnterpriseHighTier.class, suites.getHighTier());
        assertInstanceOf(EnterpriseMidTier.class, suites.getMidTier());
        assertInstanceOf(EnterpriseLowTier.class, suites.getLowTier());
        // lastPhases takes the three final low-tier phases, so the order is checked as well:
        // lowering, address lowering by use, then the schedule.
        assertEquals(List.of(LowTierLowering.class, AddressLoweringByUsePhase.class, SchedulePhase.class), HostStart.lastPhases(suites.getLowTier(), 3));
        // Where the partial redundancy elimination takes the place of the final schedule, they go before it.
        Suites stressed = providers.getSuites().createSuites(new OptionValues(HostStart.OPTIONS, GraalOptions.StressTestEarlyReads, true));
        // With StressTestEarlyReads set, EnterprisePhase ends the low tier in the schedule's
        // place, after the same two phases.
        assertEquals(List.of(LowTierLowering.class, AddressLoweringByUsePhase.class, EnterprisePhase.class), HostStart.lastPhases(stressed.getLowTier(), 3));

        // The expected lines are the exact emitted text for the launcher's sample graph, registers
        // included, so any change in selection or allocation fails this test.
        assertEquals(List.of("add w0, w1, w2", "sub w3, w1, #7", "mul w4, w0, w3", "cmp w0, w3", "csel.lt w5, w4, w0", "ret w5"), HostStart.compileSample(backend, suites));
    }

    @Test
    void asimdPicksTheVectorGeneratorAndMatchRules() {
        // FP is present either way, so only ASIMD differs between the two backends.
        for (boolean asimd : new boolean[]{true, false}) {
            EnumSet<CPUFeature> features = asimd ? EnumSet.of(CPUFeature.FP, CPUFeature.ASIMD) : EnumSet.of(CPUFeature.FP);
            HotSpotBackend backend = CompilerLauncher.start(new TargetDescription(new AArch64(features, EnumSet.noneOf(AArch64.Flag.class)), true, 16, 4096, true), HostStart.OPTIONS);
            LIRGeneratorTool gen = backend.newLIRGenerator(new LIRGenerationResult(backend.getTarget()));
            // Only the ASIMD backend may produce the enterprise AArch64LIRGenerator.
            assertEquals(asimd, gen instanceof AArch64LIRGenerator);
            // The cast requires the backend's node LIR builder to be a NodeLIRBuilder, whose match
            // rules are the vector rules only with ASIMD.
            NodeLIRBuilder builder = (NodeLIRBuilder) backend.newNodeLIRBuilder(CompilerLauncher.sampleGraph(HostStart.OPTIONS), gen);
            assertEquals(asimd ? VectorAArch64MatchRules.class : AArch64NodeMatchRules.class, builder.getNodeMatchRules().getClass());
        }
    }

    @Test
    void theBitMaskOfAByteCompareIsCollectedWithAsimdIntoAGeneralRegister() {
        StructuredGraph graph = new StructuredGraph.Builder(HostStart.OPTIONS, DebugContext.forOptions(HostStart.OPTIONS)).build();
        // Sixteen 8-bit lanes, so each operand fills one 128-bit register (16 x 8 bits).
        VectorStamp bytes = VectorStamp.create(StampFactory.forInteger(8), 16);
        ValueNode a = graph.addWithoutUnique(new ParameterNode(0, StampPair.createSingle(bytes)));
        ValueNode b = graph.addWithoutUnique(new ParameterNode(1, StampPair.createSingle(bytes)));
        // The compare feeds the mask collection directly, and the code is emitted by a backend
        // started for the launcher's default aarch64 target rather than one built from explicit
        // features.
        graph.start().setNext(graph.add(new ReturnNode(graph.addOrUniqueWithInputs(new VectorBitsNode(new VectorEqualsNode(a, b))))));
        // Each byte keeps its bit weight (1, 2, ..., 128 per eight lanes, loaded from data0); three pairwise adds leave lanes 0-7 in byte 0, lanes 8-15 in byte 1.
        assertEquals(List.of("cmeq v0.16b, v1.16b, v2.16b", "adrp x8, data0", "add x8, x8, :lo12:data0", "ldr q3, [x8]", "cmlt v4.16b, v0.16b, #0", "and v4.16b, v4.16b, v3.16b",
                        "addp v4.16b, v4.16b, v4.16b", "addp v4.16b, v4.16b, v4.16b", "addp v4.16b, v4.16b, v4.16b", "umov w0, v4.h[0]", "ret x0"),
                        CompilerLauncher.start(CompilerLauncher.target("aarch64"), HostStart.OPTIONS).emitCode(graph));
    }
}

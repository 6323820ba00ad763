/*
 * Checks that starting the host compiler for an AMD64 target produces the enterprise backend, with
 * its providers wired in, and that CPU features decide which LIR generator and match rules it
 * uses. The first test starts from the named "amd64" target. It reads the lowerer, loops data
 * provider, instrumentation, string plugin and tier suites from the backend and its providers,
 * then compiles the sample and compares the instruction listing. The second test builds two
 * targets by hand, one with AVX and one without, and checks the generator and node match rules
 * each backend creates. Every start is independent and uses HostStart.OPTIONS.
 */
package com.oracle.graal.enterprise.hotspot.amd64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.EnumSet;
import java.util.List;

import org.graalvm.compiler.core.amd64.AMD64NodeMatchRules;
import org.graalvm.compiler.core.gen.NodeLIRBuilder;
import org.graalvm.compiler.hotspot.CompilerLauncher;
import org.graalvm.compiler.hotspot.HotSpotBackend;
import org.graalvm.compiler.hotspot.meta.HotSpotProviders;
import org.graalvm.compiler.lir.gen.LIRGenerationResult;
import org.graalvm.compiler.lir.gen.LIRGeneratorTool;
import org.graalvm.compiler.phases.common.AddressLoweringPhase;
import org.graalvm.compiler.phases.schedule.SchedulePhase;
import org.graalvm.compiler.phases.tiers.Suites;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.amd64.AMD64AvxLIRGenerator;
import com.oracle.graal.enterprise.hotspot.HostStart;
import com.oracle.graal.enterprise.intrinsics.ArrayIndexOfSnippets;
import com.oracle.graal.enterprise.loop.EnterpriseLoopsDataProvider;
import com.oracle.graal.enterprise.loops.EnterpriseHighTier;
import com.oracle.graal.enterprise.loops.EnterpriseLowTier;
import com.oracle.graal.enterprise.loops.EnterpriseMidTier;
import com.oracle.graal.enterprise.loops.PathProfileInstrumentation;
import com.oracle.graal.enterprise.patterns2.AMD64LoweringConfig;
import com.oracle.graal.enterprise.stringopt.StringConcatPlugin;
import com.oracle.graal.enterprise.vector3.AMD64VectorLowering;
import com.oracle.graal.enterprise.vectorlir2.AMD64NodeLIRBuilderWrapper;

import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.amd64.AMD64.CPUFeature;
import jdk.vm.ci.code.TargetDescription;
import jdk.vm.ci.runtime.JVMCI;

/** The AMD64 start: the host finds the factory named "enterprise" through ServiceLoader and builds the backend with it. */
class EnterpriseAMD64StartTest {

    @Test
    void hostBuildsTheEnterpriseBackendThatCompilesTheSample() throws NoSuchMethodException {
        HotSpotBackend backend = CompilerLauncher.start(CompilerLauncher.target("amd64"), HostStart.OPTIONS);
        HotSpotProviders providers = backend.getProviders();
        assertInstanceOf(EnterpriseAMD64Backend.class, backend);
        // The lowerer hands the phases the AMD64 cost model, and its initialization registered the indexOf templates.
        EnterpriseAMD64Lowerer lowerer = assertInstanceOf(EnterpriseAMD64Lowerer.class, providers.getLowerer());
        assertInstanceOf(AMD64LoweringConfig.class, lowerer.getCostModel());
        // The template cache is looked up by its class, so a non-null result shows the lowerer's
        // initialization registered it with these replacements.
        assertNotNull(providers.getReplacements().getSnippetTemplateCache(ArrayIndexOfSnippets.ArrayIndexOfTemplateCache.class));
        // The hooks written without @Override are the ones the host calls.
        assertInstanceOf(EnterpriseLoopsDataProvider.class, providers.getLoopsDataProvider());
        assertInstanceOf(PathProfileInstrumentation.class, backend.getRuntime().getInstrumentation());
        // The plugin is found through the resolved StringBuilder.append(String) method. If
        // getMethod cannot find that method it throws NoSuchMethodException, which the test
        // declares.
        assertInstanceOf(StringConcatPlugin.class, providers.getGraphBuilderPlugins().getInvocationPlugins().lookupInvocation(
                        JVMCI.getRuntime().getHostJVMCIBackend().getMetaAccess().lookupJavaMethod(StringBuilder.class.getMethod("append", String.class))));
        // Suites are created afresh from the options, so the tier classes checked below come from
        // the backend's suites provider.
        Suites suites = providers.getSuites().createSuites(HostStart.OPTIONS);
        assertInstanceOf(EnterpriseHighTier.class, suites.getHighTier());
        assertInstanceOf(EnterpriseMidTier.class, suites.getMidTier());
        assertInstanceOf(EnterpriseLowTier.class, suites.getLowTier());
        // lastPhases gives the classes of the low tier's final three phases in order. The test
        // pins vector lowering, then address lowering, with scheduling last.
        assertEquals(List.of(AMD64VectorLowering.class, AddressLoweringPhase.class, SchedulePhase.class), HostStart.lastPhases(suites.getLowTier(), 3));

        // The sample must compile to exactly this three-operand listing. Any change in phase
        // output or register choice shows up here as a mismatch.
        assertEquals(List.of("add rax, rcx, rdx", "sub rbx, rcx, #7", "imul rsi, rax, rbx", "cmp rax, rbx", "cmovlt rdi, rsi, rax", "ret rdi"), HostStart.compileSample(backend, suites));
    }

    @Test
    void avxPicksTheVectorGeneratorAndMatchRules() {
        // Running both feature sets in one loop checks the choice in each direction.
        for (boolean avx : new boolean[]{true, false}) {
            EnumSet<CPUFeature> features = avx ? EnumSet.of(CPUFeature.SSE, CPUFeature.SSE2, CPUFeature.AVX) : EnumSet.of(CPUFeature.SSE, CPUFeature.SSE2);
            // The JVMCI arguments are: multiprocessor true, stack alignment 16, implicit null
            // check limit 4096, inline objects true. Only the feature set differs between the two
            // passes.
            HotSpotBackend backend = CompilerLauncher.start(new TargetDescription(new AMD64(features, EnumSet.noneOf(AMD64.Flag.class)), true, 16, 4096, true), HostStart.OPTIONS);
            LIRGeneratorTool gen = backend.newLIRGenerator(new LIRGenerationResult(backend.getTarget()));
            // With AVX the generator must be AMD64AvxLIRGenerator. Without AVX it must be some
            // other generator.
            assertEquals(avx, gen instanceof AMD64AvxLIRGenerator);
            NodeLIRBuilder builder = (NodeLIRBuilder) backend.newNodeLIRBuilder(CompilerLauncher.sampleGraph(HostStart.OPTIONS), gen);
            // The check uses getClass, so a subclass of the expected match rules would fail it.
            assertEquals(avx ? AMD64NodeLIRBuilderWrapper.class : AMD64NodeMatchRules.class, builder.getNodeMatchRules().getClass());
        }
    }
}

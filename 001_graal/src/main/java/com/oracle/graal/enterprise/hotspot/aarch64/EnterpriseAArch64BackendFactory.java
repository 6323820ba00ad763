/*
 * Extends the stock AArch64 HotSpot backend factory so that the providers it builds include the
 * enterprise additions. These are path-profile instrumentation, a lowering provider built around
 * the default lowerer plus a vector-length resolver, the ASIMD-aware backend, custom suites with
 * use-based address lowering, an enterprise loops data provider, and extra graph builder plugins.
 * Several overrides first call the parent's method and then wrap or add to its result, so the
 * parent's setup runs before the enterprise additions.
 */
package com.oracle.graal.enterprise.hotspot.aarch64;

import com.oracle.graal.enterprise.loops.PathProfileInstrumentation;
import com.oracle.graal.enterprise.redundancy.EnterprisePhase;
import com.oracle.graal.enterprise.aarch642.AArch64Plugins;
import com.oracle.graal.enterprise.aarch643.AArch64KindTool;
import com.oracle.graal.enterprise.stringopt.StringConcatPlugin;
import com.oracle.graal.enterprise.loop.EnterpriseLoopsDataProvider;
import com.oracle.graal.enterprise.common.EnterpriseLoweringProvider;
import com.oracle.graal.enterprise.vector.AArch64VectorLengthProvider;

import java.util.Arrays;

import jdk.vm.ci.aarch64.AArch64;
import jdk.vm.ci.code.TargetDescription;
import jdk.vm.ci.hotspot.HotSpotConstantReflectionProvider;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;

import org.graalvm.compiler.core.aarch64.AArch64AddressLoweringByUse;
import org.graalvm.compiler.core.aarch64.AArch64SuitesCreator;
import org.graalvm.compiler.core.Instrumentation;
import org.graalvm.compiler.hotspot.GraalHotSpotVMConfig;
import org.graalvm.compiler.hotspot.HotSpotGraalRuntimeProvider;
import org.graalvm.compiler.hotspot.HotSpotReplacementsImpl;
import org.graalvm.compiler.hotspot.aarch64.AArch64HotSpotBackend;
import org.graalvm.compiler.hotspot.aarch64.AArch64HotSpotBackendFactory;
import org.graalvm.compiler.hotspot.meta.DefaultHotSpotLoweringProvider;
import org.graalvm.compiler.hotspot.meta.HotSpotHostForeignCallsProvider;
import org.graalvm.compiler.hotspot.meta.HotSpotLoweringProvider;
import org.graalvm.compiler.hotspot.meta.HotSpotMetaAccessExtensionProvider;
import org.graalvm.compiler.hotspot.meta.HotSpotPlatformConfigurationProvider;
import org.graalvm.compiler.hotspot.meta.HotSpotProviders;
import org.graalvm.compiler.hotspot.meta.HotSpotRegistersProvider;
import org.graalvm.compiler.hotspot.meta.HotSpotSnippetReflectionProvider;
import org.graalvm.compiler.hotspot.meta.HotSpotSuitesProvider;
import org.graalvm.compiler.hotspot.word.HotSpotWordTypes;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import org.graalvm.compiler.nodes.spi.LoopsDataProvider;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.common.AddressLoweringByUsePhase;
import org.graalvm.compiler.phases.schedule.SchedulePhase;
import org.graalvm.compiler.phases.tiers.CompilerConfiguration;

public class EnterpriseAArch64BackendFactory extends AArch64HotSpotBackendFactory {

    /**
     * The same "enterprise" name is returned by the AMD64 factory in this document.
     */
    public String getName() {
        return "enterprise";
    }

    /**
     * The path profiling of this runtime. With PathProfilePolicy on, it counts into one table and
     * dumps it to PathProfileDumpFile when the VM exits.
     */
    @Override
    protected Instrumentation createInstrumentation(OptionValues options) {
        // A new instrumentation object is created on each call, configured only by the given
        // options.
        return new PathProfileInstrumentation(options);
    }

    @Override
    protected HotSpotLoweringProvider createLowerer(HotSpotGraalRuntimeProvider runtime, MetaAccessProvider metaAccess, HotSpotHostForeignCallsProvider foreignCalls, HotSpotRegistersProvider registers,
                    HotSpotConstantReflectionProvider constantReflection, HotSpotPlatformConfigurationProvider platformConfig, HotSpotMetaAccessExtensionProvider metaAccessExtension,
                    TargetDescription target) {
        // The cast requires the parent to return a DefaultHotSpotLoweringProvider; any other type
        // throws ClassCastException here.
        DefaultHotSpotLoweringProvider defaultLowering = (DefaultHotSpotLoweringProvider) super.createLowerer(runtime, metaAccess, foreignCalls, registers, constantReflection,
                        platformConfig,
                        metaAccessExtension,
                        target);
        // The resolver is sized from four values: the AArch64 target, the array index scale for
        // object elements (the byte size of one reference slot), the VM's object alignment, and
        // its maximum vector size.
        AArch64VectorLengthProvider vecResolver = new AArch64VectorLengthProvider((AArch64) target.arch,
                    metaAccess.getArrayIndexScale(JavaKind.Object),
                    runtime.getVMConfig().objectAlignment,
                    runtime.getVMConfig().maxVectorSize);
        // The default lowerer is passed in together with the resolver and the runtime, so the
        // enterprise provider receives the fully built parent lowerer.
        return new EnterpriseLoweringProvider(defaultLowering, vecResolver, runtime);
    }

    @Override
    protected AArch64HotSpotBackend createBackend(GraalHotSpotVMConfig config,
                    HotSpotGraalRuntimeProvider runtime,
                    HotSpotProviders providers) {
        // This is what ties the ASIMD-aware backend to this factory; the parent's plain AArch64
        // backend is not built.
        return new EnterpriseAArch64Backend(config, runtime, providers);
    }

    protected HotSpotSuitesProvider createSuites(GraalHotSpotVMConfig config, HotSpotGraalRuntimeProvider runtime,
                    CompilerConfiguration compilerConfiguration, GraphBuilderConfiguration.Plugins plugins, HotSpotRegistersProvider registers, HotSpotReplacementsImpl replacements,
                    OptionValues options) {
        // The EnterprisePhase and SchedulePhase classes are handed to the stock AArch64 suites
        // creator as a fixed-size two-element list.
        AArch64SuitesCreator creator =
                        new AArch64SuitesCreator(compilerConfiguration, plugins, Arrays.asList(EnterprisePhase.class, SchedulePhase.class));

        // Address lowering by use is built with the enterprise AArch64KindTool and a true flag.
        // The resulting phase becomes the address-lowering step of the suites provider.
        AddressLoweringByUsePhase phase = new AddressLoweringByUsePhase(new AArch64AddressLoweringByUse(new AArch64KindTool(), true));

        // The raw BasePhase cast lets the phase fit the provider's BasePhase<CoreProviders>
        // parameter; it is an unchecked conversion.
        return new EnterpriseAArch64SuitesProvider(creator, plugins, config, runtime, (BasePhase) phase, replacements);
    }

    protected LoopsDataProvider createLoopsDataProvider() {
        // No arguments are needed; a new enterprise provider is returned each time.
        return new EnterpriseLoopsDataProvider();
    }

    @Override
    protected GraphBuilderConfiguration.Plugins createGraphBuilderPlugins(HotSpotGraalRuntimeProvider runtime, CompilerConfiguration compilerConfiguration, GraalHotSpotVMConfig config, TargetDescription target,
                    HotSpotConstantReflectionProvider constantReflection, HotSpotHostForeignCallsProvider foreignCalls, MetaAccessProvider metaAccess,
                    HotSpotSnippetReflectionProvider snippetReflection, HotSpotReplacementsImpl replacements, HotSpotWordTypes wordTypes, OptionValues options) {
        // The parent's plugins are registered first, and the enterprise registrations below are
        // added to the same Plugins object.
        GraphBuilderConfiguration.Plugins plugins = super.createGraphBuilderPlugins(runtime, compilerConfiguration, config, target, constantReflection, foreignCalls, metaAccess, snippetReflection, replacements, wordTypes,
                        options);
        // Crypto intrinsics depend on the AArch64 target, the options and the VM config, so they
        // are registered with all three.
        AArch64Plugins.registerCryptoIntrinsics(plugins, replacements, (AArch64) target.arch, options, config);
        // String concatenation plugins need only the invocation plugins, not the target.
        StringConcatPlugin.registerPlugins(plugins.getInvocationPlugins());
        return plugins;
    }

}

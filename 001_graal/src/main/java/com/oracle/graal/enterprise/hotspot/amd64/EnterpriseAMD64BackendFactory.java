/*
 * Extends the stock AMD64 HotSpot backend factory so that the providers it builds include the
 * enterprise additions. These are path-profile instrumentation, an AMD64 lowerer built around the
 * default lowerer plus a vector lowering config, the AVX-aware backend, suites with HotSpot
 * address lowering, an enterprise loops data provider, and extra graph builder plugins. The
 * structure mirrors the AArch64 factory: most overrides take what the parent builds and then wrap
 * it or add to it.
 */
package com.oracle.graal.enterprise.hotspot.amd64;

import com.oracle.graal.enterprise.loops.PathProfileInstrumentation;
import com.oracle.graal.enterprise.patterns2.AMD64LoweringConfig;
import com.oracle.graal.enterprise.intrinsics.VectorTargetPlugins;
import com.oracle.graal.enterprise.stringopt.StringConcatPlugin;
import com.oracle.graal.enterprise.loop.EnterpriseLoopsDataProvider;

import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.code.TargetDescription;
import jdk.vm.ci.hotspot.HotSpotConstantReflectionProvider;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;

import org.graalvm.compiler.core.amd64.AMD64SuitesCreator;
import org.graalvm.compiler.core.Instrumentation;
import org.graalvm.compiler.hotspot.GraalHotSpotVMConfig;
import org.graalvm.compiler.hotspot.HotSpotGraalRuntimeProvider;
import org.graalvm.compiler.hotspot.HotSpotReplacementsImpl;
import org.graalvm.compiler.hotspot.amd64.AMD64HotSpotAddressLowering;
import org.graalvm.compiler.hotspot.amd64.AMD64HotSpotBackend;
import org.graalvm.compiler.hotspot.amd64.AMD64HotSpotBackendFactory;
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
import org.graalvm.compiler.phases.common.AddressLoweringPhase;
import org.graalvm.compiler.phases.tiers.CompilerConfiguration;

public class EnterpriseAMD64BackendFactory extends AMD64HotSpotBackendFactory {

    /**
     * The same name is returned by the AArch64 factory in this document.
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
        // A new instrumentation object is created on each call from the given options.
        return new PathProfileInstrumentation(options);
    }

    @Override
    protected HotSpotLoweringProvider createLowerer(HotSpotGraalRuntimeProvider runtime, MetaAccessProvider metaAccess, HotSpotHostForeignCallsProvider foreignCalls, HotSpotRegistersProvider registers,
                    HotSpotConstantReflectionProvider constantReflection, HotSpotPlatformConfigurationProvider platformConfig, HotSpotMetaAccessExtensionProvider metaAccessExtension,
                    TargetDescription target) {
        // A parent result that is not a DefaultHotSpotLoweringProvider makes this cast throw
        // ClassCastException.
        DefaultHotSpotLoweringProvider defaultLowering = (DefaultHotSpotLoweringProvider) super.createLowerer(runtime, metaAccess, foreignCalls, registers, constantReflection,
                        platformConfig,
                        metaAccessExtension,
                        target);
        // The config is derived from the AMD64 target, the byte size of an object array slot, the
        // VM's object alignment and its maximum vector size.
        AMD64LoweringConfig loweringConfig = new AMD64LoweringConfig((AMD64) target.arch,
                    metaAccess.getArrayIndexScale(JavaKind.Object),
                    runtime.getVMConfig().objectAlignment,
                    runtime.getVMConfig().maxVectorSize);
        // The config is passed in as the lowerer's vector-length resolver, which is what the
        // EnterpriseAMD64Lowerer constructor expects.
        return new EnterpriseAMD64Lowerer(defaultLowering, loweringConfig, runtime);
    }

    @Override
    protected AMD64HotSpotBackend createBackend(GraalHotSpotVMConfig config,
                    HotSpotGraalRuntimeProvider runtime,
                    HotSpotProviders providers) {
        // This override is how the AVX-aware backend replaces the parent's AMD64 backend.
        return new EnterpriseAMD64Backend(config, runtime, providers);
    }

    protected HotSpotSuitesProvider createSuites(GraalHotSpotVMConfig config, HotSpotGraalRuntimeProvider runtime,
                    CompilerConfiguration compilerConfiguration, GraphBuilderConfiguration.Plugins plugins,
                    HotSpotRegistersProvider registers, HotSpotReplacementsImpl replacements, OptionValues options) {
        // The address lowering uses the heap base register from the registers provider and the VM
        // config. The raw BasePhase cast is what lets it fit the provider's
        // BasePhase<CoreProviders> parameter.
        return new EnterpriseAMD64SuitesProvider(new AMD64SuitesCreator(compilerConfiguration, plugins),
                        plugins,
                        config,
                        runtime,
                        (BasePhase) new AddressLoweringPhase(new AMD64HotSpotAddressLowering(config,
                                        registers.getHeapBaseRegister(), options)), replacements);
    }

    protected LoopsDataProvider createLoopsDataProvider() {
        // A new loops data provider is returned on each call.
        return new EnterpriseLoopsDataProvider();
    }

    @Override
    protected GraphBuilderConfiguration.Plugins createGraphBuilderPlugins(HotSpotGraalRuntimeProvider runtime,
                    CompilerConfiguration compilerConfiguration, GraalHotSpotVMConfig config,
                    TargetDescription target, HotSpotConstantReflectionProvider constantReflection,
                    HotSpotHostForeignCallsProvider foreignCalls, MetaAccessProvider metaAccess,
                    HotSpotSnippetReflectionProvider snippetReflection, HotSpotReplacementsImpl replacements,
                    HotSpotWordTypes wordTypes, OptionValues options) {
        // The parent's plugins come first, and the enterprise registrations are added afterwards
        // to the same Plugins object.
        GraphBuilderConfiguration.Plugins plugins = super.createGraphBuilderPlugins(runtime, compilerConfiguration, config,
                        target, constantReflection, foreignCalls, metaAccess, snippetReflection,
                        replacements, wordTypes, options);
        // These plugins are registered against the AMD64 target, so the cast fails if the target's
        // arch is not AMD64.
        VectorTargetPlugins.registerBouncyCastlePlugins(plugins, replacements, (AMD64) target.arch, options, config);
        // String concatenation plugins use only the invocation plugins and are independent of the
        // architecture.
        StringConcatPlugin.registerPlugins(plugins.getInvocationPlugins());

        return plugins;
    }

}

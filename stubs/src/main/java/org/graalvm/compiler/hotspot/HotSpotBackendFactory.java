/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.hotspot;

import java.util.Collections;

import org.graalvm.compiler.core.Instrumentation;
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
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugins;
import org.graalvm.compiler.nodes.spi.LoopsDataProvider;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.tiers.CompilerConfiguration;
import org.graalvm.compiler.phases.util.Providers;

import jdk.vm.ci.code.Architecture;
import jdk.vm.ci.code.CodeCacheProvider;
import jdk.vm.ci.code.TargetDescription;
import jdk.vm.ci.hotspot.HotSpotConstantReflectionProvider;
import jdk.vm.ci.meta.MetaAccessProvider;

/**
 * Builds the backend of one architecture. The host finds the factories through ServiceLoader and
 * picks the one with the name and architecture it runs with; {@link #buildBackend} then calls the
 * hooks in the order their arguments need: the lowerer, the loops data, the graph-builder plugins,
 * the suites and the backend, and at last initializes the lowerer with the providers.
 */
public abstract class HotSpotBackendFactory {
    public abstract String getName();

    public abstract Class<? extends Architecture> getArchitecture();

    /** The instrumentation of the runtime, asked for once per runtime; the host's own factories have none. */
    protected Instrumentation createInstrumentation(OptionValues options) {
        return null;
    }

    protected abstract HotSpotRegistersProvider createRegisters();

    protected HotSpotLoweringProvider createLowerer(HotSpotGraalRuntimeProvider runtime, MetaAccessProvider metaAccess, HotSpotHostForeignCallsProvider foreignCalls, HotSpotRegistersProvider registers,
                    HotSpotConstantReflectionProvider constantReflection, HotSpotPlatformConfigurationProvider platformConfig, HotSpotMetaAccessExtensionProvider metaAccessExtension,
                    TargetDescription target) {
        return new DefaultHotSpotLoweringProvider(runtime, metaAccess, foreignCalls, registers, constantReflection, platformConfig, metaAccessExtension, target);
    }

    protected LoopsDataProvider createLoopsDataProvider() {
        return new LoopsDataProvider();
    }

    /** The plugins of every generated plugin factory named in the services files, given the snippet reflection they ask for. */
    protected GraphBuilderConfiguration.Plugins createGraphBuilderPlugins(HotSpotGraalRuntimeProvider runtime, CompilerConfiguration compilerConfiguration, GraalHotSpotVMConfig config,
                    TargetDescription target, HotSpotConstantReflectionProvider constantReflection, HotSpotHostForeignCallsProvider foreignCalls, MetaAccessProvider metaAccess,
                    HotSpotSnippetReflectionProvider snippetReflection, HotSpotReplacementsImpl replacements, HotSpotWordTypes wordTypes, OptionValues options) {
        InvocationPlugins invocationPlugins = new InvocationPlugins();
        GeneratedPluginFactory.registerAll(invocationPlugins, new GeneratedPluginInjectionProvider() {
            @Override
            public <T> T getInjectedArgument(Class<T> type) {
                return type.isInstance(snippetReflection) ? type.cast(snippetReflection) : null;
            }
        });
        return new GraphBuilderConfiguration.Plugins(invocationPlugins);
    }

    protected abstract HotSpotSuitesProvider createSuites(GraalHotSpotVMConfig config, HotSpotGraalRuntimeProvider runtime, CompilerConfiguration compilerConfiguration,
                    GraphBuilderConfiguration.Plugins plugins, HotSpotRegistersProvider registers, HotSpotReplacementsImpl replacements, OptionValues options);

    protected abstract HotSpotBackend createBackend(GraalHotSpotVMConfig config, HotSpotGraalRuntimeProvider runtime, HotSpotProviders providers);

    /**
     * Builds the backend of the runtime from the JVMCI providers: creates the runtime's
     * instrumentation, then calls the hooks in order. The code cache may be null for a target that
     * is not this machine's.
     */
    public final HotSpotBackend buildBackend(HotSpotGraalRuntimeProvider runtime, CompilerConfiguration compilerConfiguration, MetaAccessProvider metaAccess,
                    HotSpotConstantReflectionProvider constantReflection, CodeCacheProvider codeCache, OptionValues options) {
        runtime.setInstrumentation(createInstrumentation(options));
        GraalHotSpotVMConfig config = runtime.getVMConfig();
        TargetDescription target = runtime.getTarget();
        HotSpotHostForeignCallsProvider foreignCalls = new HotSpotHostForeignCallsProvider();
        HotSpotRegistersProvider registers = createRegisters();
        HotSpotPlatformConfigurationProvider platformConfig = new HotSpotPlatformConfigurationProvider(config);
        HotSpotMetaAccessExtensionProvider metaAccessExtension = new HotSpotMetaAccessExtensionProvider();
        HotSpotSnippetReflectionProvider snippetReflection = new HotSpotSnippetReflectionProvider();
        HotSpotReplacementsImpl replacements = new HotSpotReplacementsImpl();

        HotSpotLoweringProvider lowerer = createLowerer(runtime, metaAccess, foreignCalls, registers, constantReflection, platformConfig, metaAccessExtension, target);
        LoopsDataProvider loopsData = createLoopsDataProvider();
        GraphBuilderConfiguration.Plugins plugins = createGraphBuilderPlugins(runtime, compilerConfiguration, config, target, constantReflection, foreignCalls, metaAccess, snippetReflection,
                        replacements, new HotSpotWordTypes(), options);
        HotSpotSuitesProvider suites = createSuites(config, runtime, compilerConfiguration, plugins, registers, replacements, options);
        Providers common = new Providers(metaAccess, codeCache, constantReflection, null, foreignCalls, lowerer, replacements, null, platformConfig, metaAccessExtension, loopsData);
        HotSpotProviders providers = new HotSpotProviders(common, suites, snippetReflection, plugins);
        HotSpotBackend backend = createBackend(config, runtime, providers);
        lowerer.initialize(options, Collections.emptyList(), providers, config);
        return backend;
    }
}

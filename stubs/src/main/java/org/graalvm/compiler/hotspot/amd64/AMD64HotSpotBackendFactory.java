/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.hotspot.amd64;

import org.graalvm.compiler.core.amd64.AMD64SuitesCreator;
import org.graalvm.compiler.hotspot.GraalHotSpotVMConfig;
import org.graalvm.compiler.hotspot.HotSpotBackendFactory;
import org.graalvm.compiler.hotspot.HotSpotGraalRuntimeProvider;
import org.graalvm.compiler.hotspot.HotSpotReplacementsImpl;
import org.graalvm.compiler.hotspot.meta.HotSpotProviders;
import org.graalvm.compiler.hotspot.meta.HotSpotRegistersProvider;
import org.graalvm.compiler.hotspot.meta.HotSpotSuitesProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.tiers.CompilerConfiguration;

import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.code.Architecture;

/** The host's backend factory of AMD64. */
public class AMD64HotSpotBackendFactory extends HotSpotBackendFactory {
    @Override
    public String getName() {
        return "default";
    }

    @Override
    public Class<? extends Architecture> getArchitecture() {
        return AMD64.class;
    }

    /** HotSpot keeps the heap base in r12. */
    @Override
    protected HotSpotRegistersProvider createRegisters() {
        // Only the heap base is given here; the host's registers also name the thread and stack
        // pointer registers.
        return new HotSpotRegistersProvider(AMD64.r12);
    }

    @Override
    protected HotSpotSuitesProvider createSuites(GraalHotSpotVMConfig config, HotSpotGraalRuntimeProvider runtime, CompilerConfiguration compilerConfiguration,
                    GraphBuilderConfiguration.Plugins plugins, HotSpotRegistersProvider registers, HotSpotReplacementsImpl replacements, OptionValues options) {
        return new HotSpotSuitesProvider(new AMD64SuitesCreator(compilerConfiguration, plugins), config, runtime);
    }

    @Override
    protected AMD64HotSpotBackend createBackend(GraalHotSpotVMConfig config, HotSpotGraalRuntimeProvider runtime, HotSpotProviders providers) {
        return new AMD64HotSpotBackend(config, runtime, providers);
    }
}

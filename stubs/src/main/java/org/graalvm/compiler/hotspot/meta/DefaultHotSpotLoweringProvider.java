/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.hotspot.meta;

import org.graalvm.compiler.debug.DebugHandlersFactory;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.hotspot.GraalHotSpotVMConfig;
import org.graalvm.compiler.hotspot.HotSpotGraalRuntimeProvider;
import org.graalvm.compiler.nodes.spi.LoweringTool;
import org.graalvm.compiler.options.OptionValues;

import jdk.vm.ci.code.TargetDescription;
import jdk.vm.ci.hotspot.HotSpotConstantReflectionProvider;
import jdk.vm.ci.meta.MetaAccessProvider;

/**
 * The host's lowerer of a HotSpot target. The stand-in host has no lowerings of its own nodes (the
 * lowering phases hand it only what the project's lowerers leave), so it prepares nothing and lowers no node.
 */
public class DefaultHotSpotLoweringProvider implements HotSpotLoweringProvider {
    private final TargetDescription target;

    /**
     * Only target is kept; the host's lowerer keeps the runtime, foreign calls, registers and the
     * rest to build its snippets.
     */
    public DefaultHotSpotLoweringProvider(HotSpotGraalRuntimeProvider runtime, MetaAccessProvider metaAccess, HotSpotHostForeignCallsProvider foreignCalls, HotSpotRegistersProvider registers,
                    HotSpotConstantReflectionProvider constantReflection, HotSpotPlatformConfigurationProvider platformConfig, HotSpotMetaAccessExtensionProvider metaAccessExtension,
                    TargetDescription target) {
        this.target = target;
    }

    @Override
    public void initialize(OptionValues options, Iterable<DebugHandlersFactory> factories, HotSpotProviders providers, GraalHotSpotVMConfig config) {
    }

    @Override
    public void lower(Node n, LoweringTool tool) {
    }

    public TargetDescription getTarget() {
        return target;
    }
}

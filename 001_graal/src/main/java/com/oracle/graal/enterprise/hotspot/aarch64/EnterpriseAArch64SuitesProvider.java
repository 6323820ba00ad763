/*
 * Supplies AArch64 compilation suites by reusing the shared enterprise suites provider and
 * replacing only the low-tier phase. Every constructor argument is passed straight to the parent.
 */
package com.oracle.graal.enterprise.hotspot.aarch64;

import com.oracle.graal.enterprise.lowering.LowTierLowering;
import com.oracle.graal.enterprise.common.EnterpriseSuitesProvider;

import org.graalvm.compiler.hotspot.GraalHotSpotVMConfig;
import org.graalvm.compiler.hotspot.HotSpotGraalRuntimeProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.nodes.spi.Replacements;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.tiers.LowTierContext;
import org.graalvm.compiler.phases.tiers.SuitesCreator;

public class EnterpriseAArch64SuitesProvider extends EnterpriseSuitesProvider {

    public EnterpriseAArch64SuitesProvider(SuitesCreator suitesCreator, GraphBuilderConfiguration.Plugins plugins, GraalHotSpotVMConfig config,
                    HotSpotGraalRuntimeProvider runtime, BasePhase<CoreProviders> addressLowering, Replacements replacements) {
        super(suitesCreator, plugins, config, runtime, addressLowering, replacements);
    }

    @Override
    public BasePhase<? super LowTierContext> createLowTierPhase() {
        // Each call returns a new LowTierLowering instance rather than a shared one, so different
        // suites never hold the same phase object.
        return new LowTierLowering();
    }
}

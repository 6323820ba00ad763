/*
 * Supplies AMD64 compilation suites by reusing the shared enterprise suites provider and replacing
 * only the low-tier phase. All constructor arguments are passed straight to the parent.
 */
package com.oracle.graal.enterprise.hotspot.amd64;

import com.oracle.graal.enterprise.common.EnterpriseSuitesProvider;
import com.oracle.graal.enterprise.vector3.AMD64VectorLowering;

import org.graalvm.compiler.hotspot.GraalHotSpotVMConfig;
import org.graalvm.compiler.hotspot.HotSpotGraalRuntimeProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.nodes.spi.Replacements;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.tiers.LowTierContext;
import org.graalvm.compiler.phases.tiers.SuitesCreator;

public class EnterpriseAMD64SuitesProvider extends EnterpriseSuitesProvider {

    public EnterpriseAMD64SuitesProvider(SuitesCreator suitesCreator, GraphBuilderConfiguration.Plugins plugins, GraalHotSpotVMConfig config,
                    HotSpotGraalRuntimeProvider runtime, BasePhase<CoreProviders> addressLowering, Replacements replacements) {
        super(suitesCreator, plugins, config, runtime, addressLowering, replacements);
    }

    @Override
    public BasePhase<? super LowTierContext> createLowTierPhase() {
        // A new AMD64VectorLowering is created on each call, so each suite gets its own low-tier
        // phase object instead of sharing one.
        return new AMD64VectorLowering();
    }
}

/*
 * Lowers nodes for AMD64 by adding vector-node lowering and an array-index-of snippet cache to the
 * shared enterprise lowering provider. initialize first runs the parent's setup and then registers
 * the template cache with the replacements. lower tries vector lowering first and passes the node
 * to the parent only when vector lowering reports that it did not handle it.
 */
package com.oracle.graal.enterprise.hotspot.amd64;

import com.oracle.graal.enterprise.intrinsics.ArrayIndexOfLowering;
import com.oracle.graal.enterprise.intrinsics.ArrayIndexOfSnippets;
import com.oracle.graal.enterprise.common.EnterpriseLoweringProvider;
import com.oracle.graal.enterprise.vectorcore.VectorCostModel;

import jdk.vm.ci.code.TargetDescription;

import org.graalvm.compiler.debug.DebugHandlersFactory;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.hotspot.GraalHotSpotVMConfig;
import org.graalvm.compiler.hotspot.HotSpotGraalRuntimeProvider;
import org.graalvm.compiler.hotspot.meta.DefaultHotSpotLoweringProvider;
import org.graalvm.compiler.hotspot.meta.HotSpotProviders;
import org.graalvm.compiler.nodes.spi.LoweringTool;
import org.graalvm.compiler.options.OptionValues;

public class EnterpriseAMD64Lowerer extends EnterpriseLoweringProvider implements ArrayIndexOfLowering {

    public EnterpriseAMD64Lowerer(DefaultHotSpotLoweringProvider defaultProvider, VectorCostModel vecLengthResolver, HotSpotGraalRuntimeProvider runtime) {
        super(defaultProvider, vecLengthResolver, runtime);
    }

    @Override
    public void initialize(OptionValues options, Iterable<DebugHandlersFactory> factories, HotSpotProviders providers, GraalHotSpotVMConfig config) {
        // The parent is initialized first, so its own setup is in place before the extra snippet
        // cache is registered.
        super.initialize(options, factories, providers, config);
        // The target comes from the code cache and supplies the machine description the snippet
        // templates are built for.
        TargetDescription target = providers.getCodeCache().getTarget();
        // The cache is sized by the VM's maximum vector size and receives the same options, debug
        // factories and providers as the rest of lowering.
        providers.getReplacements().registerSnippetTemplateCache(
                        new ArrayIndexOfSnippets.ArrayIndexOfTemplateCache(options,
                                        factories, providers, providers.getSnippetReflection(), target,
                                        config.maxVectorSize));
    }

    @Override
    public void lower(Node n, LoweringTool tool) {
        // This lowerer is passed as the third argument, so vector lowering can call back into it,
        // including through its ArrayIndexOfLowering interface.
        if (!lowerVectorNode(n, tool, this)) {
            super.lower(n, tool);
        }
    }
}

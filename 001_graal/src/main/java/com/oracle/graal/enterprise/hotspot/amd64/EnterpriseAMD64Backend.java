/*
 * For AMD64 HotSpot compilations, uses an AVX-aware LIR generator when the target reports AVX and
 * the parent's generator otherwise. newNodeLIRBuilder uses the vector-wrapped builder whenever the
 * generator's arithmetic tool is an ArithmeticLIRTool. The two choices are therefore linked
 * through that tool, not through a stored flag.
 */
package com.oracle.graal.enterprise.hotspot.amd64;

import com.oracle.graal.enterprise.loops.AssertionChecker;
import com.oracle.graal.enterprise.amd64.AMD64AvxLIRGenerator;
import com.oracle.graal.enterprise.vectorlir.ArithmeticLIRTool;
import com.oracle.graal.enterprise.vectorlir2.AMD64NodeLIRBuilderWrapper;

import jdk.vm.ci.amd64.AMD64;

import org.graalvm.compiler.hotspot.GraalHotSpotVMConfig;
import org.graalvm.compiler.hotspot.HotSpotGraalRuntimeProvider;
import org.graalvm.compiler.hotspot.amd64.AMD64HotSpotBackend;
import org.graalvm.compiler.hotspot.amd64.AMD64HotSpotNodeLIRBuilder;
import org.graalvm.compiler.hotspot.meta.HotSpotProviders;
import org.graalvm.compiler.lir.gen.LIRGenerationResult;
import org.graalvm.compiler.lir.gen.LIRGeneratorTool;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

/**
 * This specialization of AMD64HotSpotBackend generates AMD64 LIR.
 */
class EnterpriseAMD64Backend extends AMD64HotSpotBackend {

    /**
     * The class is package-private, so this constructor can only be reached from this package,
     * here by EnterpriseAMD64BackendFactory.
     */
    protected EnterpriseAMD64Backend(GraalHotSpotVMConfig config,
                    HotSpotGraalRuntimeProvider runtime,
                    HotSpotProviders providers) {
        super(config, runtime, providers);
    }

    @Override
    public LIRGeneratorTool newLIRGenerator(LIRGenerationResult lirGenRes) {
        // Unlike the AArch64 backend, this looks up the CPU features again on every call instead
        // of caching them in a field.
        if (((AMD64) getTarget().arch).getFeatures().contains(AMD64.CPUFeature.AVX)) {
            return new AMD64AvxLIRGenerator(getProviders(), config, lirGenRes);
        }
        return super.newLIRGenerator(lirGenRes);
    }

    @Override
    public NodeLIRBuilderTool newNodeLIRBuilder(StructuredGraph graph, LIRGeneratorTool lirGen) {
        // This runs only with Java assertions enabled; otherwise the verification is skipped
        // entirely.
        assert AssertionChecker.forOptions(graph.getOptions()).verify(graph);

        // The builder choice keys off the arithmetic tool's type, so an AVX generator from any
        // source gets the vector node wrapper.
        if (lirGen.getArithmetic() instanceof ArithmeticLIRTool) {
            return new AMD64HotSpotNodeLIRBuilder(graph, lirGen, new AMD64NodeLIRBuilderWrapper(lirGen));
        }

        return super.newNodeLIRBuilder(graph, lirGen);
    }
}

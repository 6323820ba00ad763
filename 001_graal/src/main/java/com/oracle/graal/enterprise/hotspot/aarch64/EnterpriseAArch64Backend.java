/*
 * Builds the LIR generator and the node-to-LIR builder for AArch64 HotSpot compilations, and uses
 * vector-capable versions when the target CPU reports the ASIMD feature. The constructor reads the
 * feature set once and keeps the result. newLIRGenerator chooses a generator from that flag.
 * newNodeLIRBuilder does not use the flag: it chooses match rules by checking the arithmetic tool
 * of the generator it is given, so the two choices are linked through that object.
 */
package com.oracle.graal.enterprise.hotspot.aarch64;

import com.oracle.graal.enterprise.loops.AssertionChecker;
import com.oracle.graal.enterprise.simd.LIRArithmeticWrapper;
import com.oracle.graal.enterprise.simd.MoveFactoryWrapper;
import com.oracle.graal.enterprise.simd.VectorAArch64MatchRules;
import com.oracle.graal.enterprise.aarch643.AArch64KindTool;
import com.oracle.graal.enterprise.aarch643.AArch64LIRGenerator;
import com.oracle.graal.enterprise.vectorlir.ArithmeticLIRTool;

import jdk.vm.ci.aarch64.AArch64;

import org.graalvm.compiler.hotspot.GraalHotSpotVMConfig;
import org.graalvm.compiler.hotspot.HotSpotGraalRuntimeProvider;
import org.graalvm.compiler.hotspot.aarch64.AArch64HotSpotBackend;
import org.graalvm.compiler.hotspot.aarch64.AArch64HotSpotMoveFactory;
import org.graalvm.compiler.hotspot.aarch64.AArch64HotSpotNodeLIRBuilder;
import org.graalvm.compiler.hotspot.meta.HotSpotProviders;
import org.graalvm.compiler.lir.gen.LIRGenerationResult;
import org.graalvm.compiler.lir.gen.LIRGeneratorTool;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

/**
 * This specialization of HotSpotBackend generates AArch64 Advanced SIMD LIR.
 */
public class EnterpriseAArch64Backend extends AArch64HotSpotBackend {
    /**
     * Set once in the constructor from the target's CPU features, and read only by
     * newLIRGenerator.
     */
    private final boolean hasAsimd;

    public EnterpriseAArch64Backend(GraalHotSpotVMConfig config, HotSpotGraalRuntimeProvider runtime, HotSpotProviders providers) {
        super(config, runtime, providers);
        hasAsimd = ((AArch64) getTarget().arch).getFeatures().contains(AArch64.CPUFeature.ASIMD);
    }

    @Override
    public LIRGeneratorTool newLIRGenerator(LIRGenerationResult lirGenRes) {
        // With ASIMD the generator gets the enterprise kind tool, and its move factory is the
        // stock HotSpot one wrapped in MoveFactoryWrapper. Without ASIMD the parent's generator is
        // used unchanged.
        if (hasAsimd) {
            return new AArch64LIRGenerator(new AArch64KindTool(),
                            new LIRArithmeticWrapper(null),
                            new MoveFactoryWrapper(new AArch64HotSpotMoveFactory()),
                            getProviders(),
                            config, lirGenRes);
        }
        return super.newLIRGenerator(lirGenRes);
    }

    @Override
    public NodeLIRBuilderTool newNodeLIRBuilder(StructuredGraph graph, LIRGeneratorTool lirGen) {
        // This check runs only when Java assertions are enabled; with them off, the
        // AssertionChecker expression is never evaluated.
        assert AssertionChecker.forOptions(graph.getOptions()).verify(graph);

        // The test looks at the generator's arithmetic object and not at hasAsimd. Any generator
        // whose arithmetic tool is an ArithmeticLIRTool therefore gets the vector match rules,
        // wherever that generator came from.
        if (lirGen.getArithmetic() instanceof ArithmeticLIRTool) {
            return new AArch64HotSpotNodeLIRBuilder(graph, lirGen, new VectorAArch64MatchRules(lirGen));
        }

        return super.newNodeLIRBuilder(graph, lirGen);
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.hotspot;

import java.util.List;

import org.graalvm.compiler.asm.Assembler;
import org.graalvm.compiler.core.gen.NodeLIRBuilder;
import org.graalvm.compiler.core.target.Backend;
import org.graalvm.compiler.hotspot.meta.HotSpotProviders;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;
import org.graalvm.compiler.lir.gen.LIRGenerationResult;
import org.graalvm.compiler.lir.gen.LIRGeneratorTool;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;
import org.graalvm.compiler.phases.tiers.TargetProvider;

import jdk.vm.ci.code.TargetDescription;

/** The backend of a HotSpot target: it builds the LIR of a compiled graph and emits it. */
public abstract class HotSpotBackend extends Backend implements TargetProvider {
    protected final GraalHotSpotVMConfig config;
    private final HotSpotGraalRuntimeProvider runtime;

    public HotSpotBackend(GraalHotSpotVMConfig config, HotSpotGraalRuntimeProvider runtime, HotSpotProviders providers) {
        super(providers);
        this.config = config;
        this.runtime = runtime;
    }

    @Override
    public HotSpotProviders getProviders() {
        return (HotSpotProviders) super.getProviders();
    }

    @Override
    public TargetDescription getTarget() {
        // The target comes from the runtime, so it is there even when the code cache is null;
        // Graal's Backend reads it from the code cache provider.
        return runtime.getTarget();
    }

    public HotSpotGraalRuntimeProvider getRuntime() {
        return runtime;
    }

    /** A new LIR generator that emits into the result. */
    public abstract LIRGeneratorTool newLIRGenerator(LIRGenerationResult lirGenRes);

    /** A new builder that emits the nodes of the graph through the generator. */
    public abstract NodeLIRBuilderTool newNodeLIRBuilder(StructuredGraph graph, LIRGeneratorTool lirGen);

    /** A new assembler of the target. */
    protected abstract Assembler createAssembler();

    /**
     * Builds the LIR of the scheduled graph with a new LIR generator and node-LIR builder, emits it
     * through a new assembler, and gives the instructions the assembler recorded.
     */
    public List<String> emitCode(StructuredGraph graph) {
        LIRGenerationResult lirGenRes = new LIRGenerationResult(getTarget());
        LIRGeneratorTool lirGen = newLIRGenerator(lirGenRes);
        ((NodeLIRBuilder) newNodeLIRBuilder(graph, lirGen)).emitGraph();
        Assembler asm = createAssembler();
        new CompilationResultBuilder(asm).emit(lirGenRes.getLIR());
        return asm.getInstructions();
    }
}

package com.oracle.graal.enterprise.vectorlir;

import org.graalvm.compiler.nodes.spi.LIRLowerable;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

/**
 * A {@link LIRLowerable} whose code is generated through the {@link ArithmeticLIRTool} of the
 * builder's LIR generator.
 */
public interface ArithmeticLowerable extends LIRLowerable {
    public void emitArithmetic(NodeLIRBuilderTool gen, ArithmeticLIRTool tool);

    /**
     * Requires the generator's arithmetic tool to implement ArithmeticLIRTool; otherwise the cast
     * throws ClassCastException.
     */
    @Override
    default public void generate(NodeLIRBuilderTool gen) {
        emitArithmetic(gen, ((ArithmeticLIRTool) (gen.getLIRGeneratorTool().getArithmetic())));
    }
}

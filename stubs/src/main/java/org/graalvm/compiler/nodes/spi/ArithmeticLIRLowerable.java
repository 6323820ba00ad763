/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.spi;

import org.graalvm.compiler.lir.gen.ArithmeticLIRGeneratorTool;

/** A node that emits arithmetic LIR. */
public interface ArithmeticLIRLowerable extends LIRLowerable {
    void generate(NodeLIRBuilderTool builder, ArithmeticLIRGeneratorTool gen);

    @Override
    default void generate(NodeLIRBuilderTool builder) {
        generate(builder, builder.getLIRGeneratorTool().getArithmetic());
    }
}

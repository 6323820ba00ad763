/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.spi;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.lir.gen.LIRGeneratorTool;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.ConditionalNode;

import jdk.vm.ci.meta.Value;

/** Maps nodes to the LIR values computed for them while LIR is built. */
public interface NodeLIRBuilderTool {
    Value operand(Node object);

    boolean hasOperand(Node object);

    Value setResult(ValueNode x, Value operand);

    LIRGeneratorTool getLIRGeneratorTool();

    void emitIf(IfNode i);

    void visitReturn(ReturnNode i);

    void emitConditional(ConditionalNode i);
}

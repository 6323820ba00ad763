/*
 * Reuses the constant-kind check and input unpacking of VectorPluginFunctionI and changes only the
 * node that is built. Deferred kinded calls therefore become KindedVectorNode instances.
 */
package com.oracle.graal.enterprise.vectorintrinsic;

import jdk.vm.ci.meta.JavaKind;

import org.graalvm.compiler.nodes.PluginReplacementNode;
import org.graalvm.compiler.nodes.ValueNode;

/**
 * Retries a deferred call of the kinded vector plugins once its kind (input 0) is a constant; the
 * other inputs are the opcode and the two operands.
 */
final class KindedReplacementFunction extends VectorPluginFunctionI {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new KindedReplacementFunction();

    @Override
    ValueNode create(JavaKind kind, ValueNode opcode, ValueNode first, ValueNode second) {
        // The opcode and the two operands go into the inherited x, y and z inputs in call order.
        return new KindedVectorNode(kind, opcode, first, second);
    }
}

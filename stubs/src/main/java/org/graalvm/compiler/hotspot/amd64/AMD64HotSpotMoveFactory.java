/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.hotspot.amd64;

import org.graalvm.compiler.lir.ConstantValue;
import org.graalvm.compiler.lir.LIRInstruction;
import org.graalvm.compiler.lir.gen.LIRGenerator.PlainOp;
import org.graalvm.compiler.lir.gen.MoveFactory;

import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.Value;

/** The moves of AMD64: register copies, and constants loaded with mov; primitive constants are inlined. */
public class AMD64HotSpotMoveFactory implements MoveFactory {
    @Override
    public boolean canInlineConstant(Constant constant) {
        // Every primitive is inlined here, any long included, and null never is; the host's AMD64
        // factory inlines a long only if it fits 32 bits, and inlines null.
        return constant instanceof JavaConstant && ((JavaConstant) constant).getJavaKind().isPrimitive();
    }

    @Override
    public LIRInstruction createMove(AllocatableValue result, Value input) {
        return new PlainOp("mov", result, input);
    }

    @Override
    public LIRInstruction createLoad(AllocatableValue result, Constant input) {
        return new PlainOp("mov", result, new ConstantValue(result.getValueKind(), input));
    }
}

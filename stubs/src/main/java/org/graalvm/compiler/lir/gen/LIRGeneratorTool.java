/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir.gen;

import org.graalvm.compiler.core.common.LIRKind;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.lir.LIRInstruction;
import org.graalvm.compiler.lir.Variable;

import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.Value;
import jdk.vm.ci.meta.ValueKind;

/** Builds the LIR of a compilation: variables, moves, constants and instructions. */
public interface LIRGeneratorTool {
    ArithmeticLIRGeneratorTool getArithmetic();

    LIRKind getLIRKind(Stamp stamp);

    Variable newVariable(ValueKind<?> kind);

    <I extends LIRInstruction> I append(I op);

    AllocatableValue asAllocatable(Value value);

    Value emitConstant(LIRKind kind, Constant constant);

    /** True if the constant can be an operand of an instruction instead of being loaded first. */
    boolean canInlineConstant(Constant constant);

    /** The kind a value of the given kind has when held in a register. */
    <K extends ValueKind<K>> K toRegisterKind(K kind);
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir.aarch64;

import org.graalvm.compiler.asm.aarch64.AArch64MacroAssembler;
import org.graalvm.compiler.lir.LIRInstruction;
import org.graalvm.compiler.lir.LIRInstructionClass;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;

/** An LIR instruction of AArch64, emitted through the AArch64 assembler. */
public abstract class AArch64LIRInstruction extends LIRInstruction {
    protected AArch64LIRInstruction(LIRInstructionClass<? extends AArch64LIRInstruction> c) {
        super(c);
    }

    @Override
    public final void emitCode(CompilationResultBuilder crb) {
        emitCode(crb, (AArch64MacroAssembler) crb.asm);
    }

    protected abstract void emitCode(CompilationResultBuilder crb, AArch64MacroAssembler masm);
}

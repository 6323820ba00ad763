/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir.amd64.vector;

import static jdk.vm.ci.code.ValueUtil.asRegister;
import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.REG;

import org.graalvm.compiler.asm.amd64.AMD64Assembler.VexFloatCompareOp;
import org.graalvm.compiler.asm.amd64.AMD64MacroAssembler;
import org.graalvm.compiler.asm.amd64.AVXKind.AVXSize;
import org.graalvm.compiler.lir.LIRInstructionClass;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;

import jdk.vm.ci.meta.AllocatableValue;

/** A lane-wise floating point compare into a vector or opmask result. */
public final class AMD64VectorFloatCompareOp extends AMD64VectorInstruction {
    public static final LIRInstructionClass<AMD64VectorFloatCompareOp> TYPE = LIRInstructionClass.create(AMD64VectorFloatCompareOp.class);

    private final VexFloatCompareOp opcode;
    @Def(REG) protected AllocatableValue result;
    @Use(REG) protected AllocatableValue x;
    /**
     * Only a register is accepted here, while the library also takes a stack slot for y and then
     * compares against memory.
     */
    @Use(REG) protected AllocatableValue y;
    private final VexFloatCompareOp.Predicate predicate;

    public AMD64VectorFloatCompareOp(VexFloatCompareOp opcode, AVXSize size, AllocatableValue result, AllocatableValue x, AllocatableValue y, VexFloatCompareOp.Predicate predicate) {
        super(TYPE, size);
        this.opcode = opcode;
        this.result = result;
        this.x = x;
        this.y = y;
        this.predicate = predicate;
    }

    @Override
    public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
        opcode.emit(masm, size, asRegister(result), asRegister(x), asRegister(y), predicate);
    }
}

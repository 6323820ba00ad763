/*
 * Wraps a VEX RVMI-form vector operation as an LIR instruction with a register result, a register
 * first source, a second source in a register or stack slot, and an integer immediate. The AVX
 * size given to the superclass is passed to the op at emission. emitCode picks the register or
 * memory encoding of the op from where the allocator placed the second source.
 */
package com.oracle.graal.enterprise.vectorlir2;

import static jdk.vm.ci.code.ValueUtil.asRegister;
import static jdk.vm.ci.code.ValueUtil.isRegister;
import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.REG;
import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.STACK;

import jdk.vm.ci.meta.AllocatableValue;

import org.graalvm.compiler.asm.amd64.AMD64Address;
import org.graalvm.compiler.asm.amd64.AMD64Assembler.VexRVMIOp;
import org.graalvm.compiler.asm.amd64.AMD64MacroAssembler;
import org.graalvm.compiler.asm.amd64.AVXKind.AVXSize;
import org.graalvm.compiler.lir.LIRInstructionClass;
import org.graalvm.compiler.lir.Opcode;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorInstruction;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;

public final class VexRvmiInstruction extends AMD64VectorInstruction {
    public static final LIRInstructionClass<VexRvmiInstruction> TYPE = LIRInstructionClass.create(VexRvmiInstruction.class);

    @Opcode private final VexRVMIOp op;

    @Def(REG) protected AllocatableValue result;
    @Use(REG) protected AllocatableValue input1;
    /**
     * Only this source may be spilled, because the RVMI encoding lets just one operand be in
     * memory.
     */
    @Use({REG, STACK}) protected AllocatableValue input2;
    /**
     * Passed unchanged to the op as its immediate operand; what it means depends on the op.
     */
    private final int imm;

    public VexRvmiInstruction(VexRVMIOp op, AVXSize size, AllocatableValue result, AllocatableValue input1, AllocatableValue input2, int imm) {
        super(TYPE, size);
        this.op = op;
        this.result = result;
        this.input1 = input1;
        this.input2 = input2;
        this.imm = imm;
    }

    @Override
    public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
        // For example, if input2 was spilled, the address form is used and the stack slot becomes
        // a frame address through crb.
        if (isRegister(input2)) {
            op.emit(masm, size, asRegister(result), asRegister(input1), asRegister(input2), imm);
        } else {
            op.emit(masm, size, asRegister(result), asRegister(input1), (AMD64Address) crb.asAddress(input2), imm);
        }
    }

}

/*
 * Emits a masked VEX move from a source register into a result that register allocation may place
 * either in a register or in a stack slot. The opmask operand may be absent, and emitCode takes
 * the mask register from getOpmaskRegister, which works from the value that getOpmask returns.
 * emitCode branches on where the result landed: a register destination gives a
 * register-to-register move, while a stack slot is turned into a memory address and the move
 * becomes a store.
 */
package com.oracle.graal.enterprise.vectorlir2;

import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.ILLEGAL;
import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.REG;
import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.STACK;

import jdk.vm.ci.code.ValueUtil;
import jdk.vm.ci.meta.AllocatableValue;

import org.graalvm.compiler.asm.amd64.AMD64Address;
import org.graalvm.compiler.asm.amd64.AMD64Assembler;
import org.graalvm.compiler.asm.amd64.AMD64MacroAssembler;
import org.graalvm.compiler.asm.amd64.AVXKind;
import org.graalvm.compiler.lir.LIRInstructionClass;
import org.graalvm.compiler.lir.Opcode;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorInstruction;
import org.graalvm.compiler.lir.amd64.vector.AVX512Support;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;

public final class MaskedVexMoveOp extends AMD64VectorInstruction implements AVX512Support {
    public static final LIRInstructionClass<MaskedVexMoveOp> TYPE = LIRInstructionClass.create(MaskedVexMoveOp.class);

    @Opcode private final AMD64Assembler.VexMROp opcode;

    /**
     * Both REG and STACK are allowed, which is why emitCode checks isRegister before choosing the
     * emit overload.
     */
    @Def({REG, STACK}) protected AllocatableValue result;
    @Use(REG) protected AllocatableValue source;
    /**
     * ILLEGAL lets the instruction be built without a mask operand.
     */
    @Use({REG, ILLEGAL}) protected AllocatableValue opmask;

    /**
     * Passed unchanged to each emit call, whichever destination form is used.
     */
    private final int immediate;

    public MaskedVexMoveOp(AMD64Assembler.VexMROp opcode, AVXKind.AVXSize size, AllocatableValue result, AllocatableValue source, AllocatableValue opmask, int immediate) {
        super(TYPE, size);
        this.opcode = opcode;
        this.result = result;
        this.source = source;
        this.opmask = opmask;
        this.immediate = immediate;
    }

    @Override
    public AllocatableValue getOpmask() {
        return opmask;
    }

    @Override
    public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
        if (ValueUtil.isRegister(result)) {
            opcode.emit(masm, size, ValueUtil.asRegister(result), ValueUtil.asRegister(source), getOpmaskRegister(), immediate, 0);
        } else {
            // A stack-slot result is converted to a frame address by crb.asAddress, so the move
            // writes the source register to memory.
            opcode.emit(masm, size, (AMD64Address) crb.asAddress(result), ValueUtil.asRegister(source), getOpmaskRegister(), immediate, 0);
        }
    }
}

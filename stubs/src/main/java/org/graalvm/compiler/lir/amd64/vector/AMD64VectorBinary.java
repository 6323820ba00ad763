/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir.amd64.vector;

import static jdk.vm.ci.code.ValueUtil.asRegister;
import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.REG;
import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.STACK;

import org.graalvm.compiler.asm.amd64.AMD64Assembler.VexRVMOp;
import org.graalvm.compiler.asm.amd64.AMD64Assembler.VexShiftOp;
import org.graalvm.compiler.asm.amd64.AMD64MacroAssembler;
import org.graalvm.compiler.asm.amd64.AVXKind.AVXSize;
import org.graalvm.compiler.lir.LIRInstructionClass;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;

import jdk.vm.ci.meta.AllocatableValue;

/** AVX instructions with two sources. */
public class AMD64VectorBinary {
    public static final class AVXBinaryOp extends AMD64VectorInstruction {
        public static final LIRInstructionClass<AVXBinaryOp> TYPE = LIRInstructionClass.create(AVXBinaryOp.class);

        private final VexRVMOp opcode;
        @Def(REG) protected AllocatableValue result;
        @Use(REG) protected AllocatableValue x;
        @Use({REG, STACK}) protected AllocatableValue y;

        public AVXBinaryOp(VexRVMOp opcode, AVXSize size, AllocatableValue result, AllocatableValue x, AllocatableValue y) {
            super(TYPE, size);
            this.opcode = opcode;
            this.result = result;
            this.x = x;
            this.y = y;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
            // The y operand may be a stack slot, yet this stub always reads it with asRegister.
            // Graal's AVXBinaryOp instead emits a memory operand from crb.asAddress(y) when y is
            // not a register.
            opcode.emit(masm, size, asRegister(result), asRegister(x), asRegister(y));
        }
    }

    /** A shift by an immediate count. */
    public static final class AVXBinaryConstOp extends AMD64VectorInstruction {
        public static final LIRInstructionClass<AVXBinaryConstOp> TYPE = LIRInstructionClass.create(AVXBinaryConstOp.class);

        private final VexShiftOp opcode;
        @Def(REG) protected AllocatableValue result;
        @Use(REG) protected AllocatableValue x;
        private final int y;

        public AVXBinaryConstOp(VexShiftOp opcode, AVXSize size, AllocatableValue result, AllocatableValue x, int y) {
            super(TYPE, size);
            this.opcode = opcode;
            this.result = result;
            this.x = x;
            this.y = y;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
            opcode.emit(masm, size, asRegister(result), asRegister(x), y);
        }
    }
}

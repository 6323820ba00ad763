/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir.amd64.vector;

import static jdk.vm.ci.code.ValueUtil.asRegister;
import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.REG;

import org.graalvm.compiler.asm.amd64.AMD64Assembler.EvexGatherOp;
import org.graalvm.compiler.asm.amd64.AMD64Assembler.VexGatherOp;
import org.graalvm.compiler.asm.amd64.AMD64MacroAssembler;
import org.graalvm.compiler.asm.amd64.AVXKind;
import org.graalvm.compiler.asm.amd64.AVXKind.AVXSize;
import org.graalvm.compiler.lir.LIRInstructionClass;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;

import jdk.vm.ci.meta.AllocatableValue;

/** Loads of the lanes at base + index[i], for the lanes the mask selects; the mask is consumed. */
public class AMD64VectorGather {
    public static final class VexVectorGatherOp extends AMD64VectorInstruction {
        public static final LIRInstructionClass<VexVectorGatherOp> TYPE = LIRInstructionClass.create(VexVectorGatherOp.class);

        private final VexGatherOp opcode;
        @Def(REG) protected AllocatableValue result;
        @Alive(REG) protected AllocatableValue base;
        @Alive(REG) protected AllocatableValue index;
        @Temp(REG) protected AllocatableValue mask;

        public VexVectorGatherOp(VexGatherOp opcode, AVXSize size, AllocatableValue result, AllocatableValue base, AllocatableValue index, AllocatableValue mask) {
            super(TYPE, size);
            this.opcode = opcode;
            this.result = result;
            this.base = base;
            this.index = index;
            this.mask = mask;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
            opcode.emit(masm, size, asRegister(result), asRegister(base), asRegister(index), AVXKind.getRegisterSize(index), asRegister(mask));
        }
    }

    public static final class EvexVectorGatherOp extends AMD64VectorInstruction {
        public static final LIRInstructionClass<EvexVectorGatherOp> TYPE = LIRInstructionClass.create(EvexVectorGatherOp.class);

        private final EvexGatherOp opcode;
        @Def(REG) protected AllocatableValue result;
        @Alive(REG) protected AllocatableValue base;
        @Alive(REG) protected AllocatableValue index;
        @Temp(REG) protected AllocatableValue mask;

        public EvexVectorGatherOp(EvexGatherOp opcode, AVXSize size, AllocatableValue result, AllocatableValue base, AllocatableValue index, AllocatableValue mask) {
            super(TYPE, size);
            this.opcode = opcode;
            this.result = result;
            this.base = base;
            this.index = index;
            this.mask = mask;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
            opcode.emit(masm, size, asRegister(result), asRegister(base), asRegister(index), AVXKind.getRegisterSize(index), asRegister(mask));
        }
    }
}

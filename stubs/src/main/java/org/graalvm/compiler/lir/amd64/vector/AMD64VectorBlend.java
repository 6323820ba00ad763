/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir.amd64.vector;

import static jdk.vm.ci.code.ValueUtil.asRegister;
import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.REG;

import org.graalvm.compiler.asm.amd64.AMD64Assembler;
import org.graalvm.compiler.asm.amd64.AMD64Assembler.VexRVMOp;
import org.graalvm.compiler.asm.amd64.AMD64Assembler.VexRVMROp;
import org.graalvm.compiler.asm.amd64.AMD64MacroAssembler;
import org.graalvm.compiler.asm.amd64.AVXKind.AVXSize;
import org.graalvm.compiler.lir.LIRInstructionClass;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;

import jdk.vm.ci.meta.AllocatableValue;

/** Blends of two vectors under a mask: lanes of y where the mask is set, else of x. */
public class AMD64VectorBlend {
    /** The mask is a vector whose lane sign bits select. */
    public static final class VexBlendOp extends AMD64VectorInstruction {
        public static final LIRInstructionClass<VexBlendOp> TYPE = LIRInstructionClass.create(VexBlendOp.class);

        private final VexRVMROp opcode;
        @Def(REG) protected AllocatableValue result;
        @Use(REG) protected AllocatableValue x;
        @Use(REG) protected AllocatableValue y;
        @Use(REG) protected AllocatableValue mask;

        public VexBlendOp(VexRVMROp opcode, AVXSize size, AllocatableValue result, AllocatableValue x, AllocatableValue y, AllocatableValue mask) {
            super(TYPE, size);
            this.opcode = opcode;
            this.result = result;
            this.x = x;
            this.y = y;
            this.mask = mask;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
            opcode.emit(masm, size, asRegister(result), asRegister(mask), asRegister(x), asRegister(y));
        }
    }

    /** The mask is an AVX-512 opmask register. */
    public static final class EvexBlendOp extends AMD64VectorInstruction {
        public static final LIRInstructionClass<EvexBlendOp> TYPE = LIRInstructionClass.create(EvexBlendOp.class);

        private final VexRVMOp opcode;
        @Def(REG) protected AllocatableValue result;
        @Use(REG) protected AllocatableValue x;
        @Use(REG) protected AllocatableValue y;
        @Use(REG) protected AllocatableValue mask;

        public EvexBlendOp(VexRVMOp opcode, AVXSize size, AllocatableValue result, AllocatableValue x, AllocatableValue y, AllocatableValue mask) {
            super(TYPE, size);
            this.opcode = opcode;
            this.result = result;
            this.x = x;
            this.y = y;
            this.mask = mask;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
            // The library's EVEX blend encodes the instruction through its opcode, with the mask
            // as the opmask; this stub never calls opcode.emit and passes a formatted operand text
            // to masm.recordSized instead.
            masm.recordSized(opcode.toString(), size, AMD64Assembler.operand(asRegister(result), size) + "{" + asRegister(mask) + "}", asRegister(x), asRegister(y));
        }
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir.amd64.vector;

import static jdk.vm.ci.code.ValueUtil.asRegister;
import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.CONST;
import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.ILLEGAL;
import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.REG;
import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.STACK;

import org.graalvm.compiler.asm.amd64.AMD64Assembler;
import org.graalvm.compiler.asm.amd64.AMD64Assembler.VexRMOp;
import org.graalvm.compiler.asm.amd64.AMD64Assembler.VexRVMOp;
import org.graalvm.compiler.asm.amd64.AMD64MacroAssembler;
import org.graalvm.compiler.asm.amd64.AVXKind.AVXSize;
import org.graalvm.compiler.lir.LIRInstructionClass;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;

import jdk.vm.ci.code.ValueUtil;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.Value;

/** AVX instructions with one source. */
public class AMD64VectorUnary {
    public static final class AVXUnaryOp extends AMD64VectorInstruction {
        public static final LIRInstructionClass<AVXUnaryOp> TYPE = LIRInstructionClass.create(AVXUnaryOp.class);

        private final VexRMOp opcode;
        @Def(REG) protected AllocatableValue result;
        @Use({REG, STACK}) protected AllocatableValue input;

        public AVXUnaryOp(VexRMOp opcode, AVXSize size, AllocatableValue result, AllocatableValue input) {
            super(TYPE, size);
            this.opcode = opcode;
            this.result = result;
            this.input = input;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
            // The input may be a stack slot, but this stub always reads it as a register. Graal's
            // AVXUnaryOp emits a memory operand when the input is not a register.
            opcode.emit(masm, size, asRegister(result), asRegister(input));
        }
    }

    /** Copies the low lane of the input, a register or a constant, into every lane the opmask selects. */
    public static final class AVXBroadcastOp extends AMD64VectorInstruction implements AVX512Support {
        public static final LIRInstructionClass<AVXBroadcastOp> TYPE = LIRInstructionClass.create(AVXBroadcastOp.class);

        private final VexRMOp opcode;
        @Def(REG) protected AllocatableValue result;
        @Use({REG, STACK, CONST}) protected Value input;
        @Use({REG, ILLEGAL}) protected AllocatableValue opmask;
        private final int z;

        public AVXBroadcastOp(VexRMOp opcode, AVXSize size, AllocatableValue result, Value input) {
            this(opcode, size, result, input, Value.ILLEGAL, 0, 0);
        }

        public AVXBroadcastOp(VexRMOp opcode, AVXSize size, AllocatableValue result, Value input, AllocatableValue opmask, int z, int b) {
            super(TYPE, size);
            this.opcode = opcode;
            this.result = result;
            this.input = input;
            this.opmask = opmask;
            this.z = z;
        }

        @Override
        public AllocatableValue getOpmask() {
            return opmask;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
            Object dst = AMD64Assembler.operand(asRegister(result), size);
            if (!ValueUtil.isIllegal(opmask)) {
                dst = dst + "{" + getOpmaskRegister() + "}" + (z == 1 ? "{z}" : "");
            }
            masm.recordSized(opcode.toString(), size, dst, input);
        }
    }

    /** A conversion whose result also takes the upper lanes of the result register itself. */
    public static final class AVXConvertOp extends AMD64VectorInstruction {
        public static final LIRInstructionClass<AVXConvertOp> TYPE = LIRInstructionClass.create(AVXConvertOp.class);

        private final VexRVMOp opcode;
        @Def(REG) protected AllocatableValue result;
        @Use({REG, STACK}) protected AllocatableValue input;

        public AVXConvertOp(VexRVMOp opcode, AllocatableValue result, AllocatableValue input) {
            super(TYPE, AVXSize.XMM);
            this.opcode = opcode;
            this.result = result;
            this.input = input;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
            // This stub emits only the conversion. Graal first xors the result register with
            // itself when the input is in memory or in another register, which breaks the
            // dependency on the result's old upper lanes.
            opcode.emit(masm, size, asRegister(result), asRegister(result), asRegister(input));
        }
    }
}

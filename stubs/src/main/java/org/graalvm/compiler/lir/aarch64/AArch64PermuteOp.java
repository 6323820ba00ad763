/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir.aarch64;

import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.REG;

import org.graalvm.compiler.lir.LIRInstruction;
import org.graalvm.compiler.lir.LIRInstructionClass;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;

import jdk.vm.ci.meta.AllocatableValue;

/** The SIMD operations that rearrange the bytes of vectors. */
public enum AArch64PermuteOp {
    TBL("tbl");

    private final String mnemonic;

    AArch64PermuteOp(String mnemonic) {
        this.mnemonic = mnemonic;
    }

    /** Applies the operation to a source vector and an index vector. */
    public static final class ASIMDBinaryOp extends LIRInstruction {
        public static final LIRInstructionClass<ASIMDBinaryOp> TYPE = LIRInstructionClass.create(ASIMDBinaryOp.class);

        private final AArch64PermuteOp opcode;
        @Def(REG) protected AllocatableValue result;
        @Use(REG) protected AllocatableValue x;
        @Use(REG) protected AllocatableValue y;

        public ASIMDBinaryOp(AArch64PermuteOp opcode, AllocatableValue result, AllocatableValue x, AllocatableValue y) {
            super(TYPE);
            this.opcode = opcode;
            this.result = result;
            this.x = x;
            this.y = y;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb) {
            // Records mnemonic and operands instead of encoding the instruction, unlike the real
            // op, which emits the encoded tbl.
            crb.asm.record(opcode.mnemonic, result, x, y);
        }
    }
}

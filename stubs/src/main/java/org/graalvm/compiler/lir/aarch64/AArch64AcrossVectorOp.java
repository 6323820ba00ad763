/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir.aarch64;

import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.REG;

import org.graalvm.compiler.lir.LIRInstruction;
import org.graalvm.compiler.lir.LIRInstructionClass;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;

import jdk.vm.ci.meta.AllocatableValue;

/** The SIMD operations across all lanes of a vector, giving one scalar. */
public enum AArch64AcrossVectorOp {
    UMAX("umaxv");

    private final String mnemonic;

    AArch64AcrossVectorOp(String mnemonic) {
        this.mnemonic = mnemonic;
    }

    /** Applies the operation across the lanes of the input. */
    public static final class ASIMDOp extends LIRInstruction {
        public static final LIRInstructionClass<ASIMDOp> TYPE = LIRInstructionClass.create(ASIMDOp.class);

        private final AArch64AcrossVectorOp opcode;
        @Def(REG) protected AllocatableValue result;
        @Use(REG) protected AllocatableValue input;

        public ASIMDOp(AArch64AcrossVectorOp opcode, AllocatableValue result, AllocatableValue input) {
            super(TYPE);
            this.opcode = opcode;
            this.result = result;
            this.input = input;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb) {
            // Records the mnemonic and operands rather than encoding, with no element size; the
            // real op emits the encoded instruction.
            crb.asm.record(opcode.mnemonic, result, input);
        }
    }
}

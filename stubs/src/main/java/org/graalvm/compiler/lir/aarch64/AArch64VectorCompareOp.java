/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir.aarch64;

import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.REG;

import org.graalvm.compiler.asm.aarch64.AArch64MacroAssembler;
import org.graalvm.compiler.lir.LIRInstructionClass;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;

import jdk.vm.ci.meta.AllocatableValue;

/** Lane-wise compares of Advanced SIMD vectors: each lane of the result is all ones where the compare holds, else zero. */
public enum AArch64VectorCompareOp {
    CMEQ("cmeq"),
    CMGT("cmgt"),
    CMHI("cmhi"),
    FCMEQ("fcmeq"),
    FCMGT("fcmgt");

    private final String mnemonic;

    AArch64VectorCompareOp(String mnemonic) {
        this.mnemonic = mnemonic;
    }

    /** Compares x with y lane by lane: x == y, x &gt; y, x &gt; y unsigned. */
    public static final class CompareOp extends AArch64LIRInstruction {
        public static final LIRInstructionClass<CompareOp> TYPE = LIRInstructionClass.create(CompareOp.class);

        private final AArch64VectorCompareOp opcode;
        @Def(REG) protected AllocatableValue result;
        @Use(REG) protected AllocatableValue x;
        @Use(REG) protected AllocatableValue y;

        public CompareOp(AArch64VectorCompareOp opcode, AllocatableValue result, AllocatableValue x, AllocatableValue y) {
            super(TYPE);
            this.opcode = opcode;
            this.result = result;
            this.x = x;
            this.y = y;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AArch64MacroAssembler masm) {
            // Records mnemonic and operands instead of encoding; the real assembler emits the
            // encoded instruction.
            masm.record(opcode.mnemonic, result, x, y);
        }
    }
}

/*
 * AArch64 LIR instructions for the AES extensions, each emitting a single NEON AES instruction.
 * The encrypt and decrypt rounds first copy the state into the result register and then apply AESE
 * or AESD in place, because those instructions combine with and overwrite their destination
 * register. The mix-columns steps read an input register and write an output register directly.
 * Operand register constraints come from the Use, Alive and Def annotations on the fields.
 */
package com.oracle.graal.enterprise.simd;

import static org.graalvm.compiler.asm.aarch64.AArch64ASIMDAssembler.ASIMDSize.FullReg;
import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.REG;

import jdk.vm.ci.code.Register;
import jdk.vm.ci.code.ValueUtil;
import jdk.vm.ci.meta.Value;

import org.graalvm.compiler.asm.aarch64.AArch64MacroAssembler;
import org.graalvm.compiler.lir.LIRInstructionClass;
import org.graalvm.compiler.lir.aarch64.AArch64LIRInstruction;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;

public class AESInstructions {

    /**
     * Emits {@code AESE Vd.16B, Vn.16B}.
     */
    public static class AESEncrypt extends AArch64LIRInstruction {
        /**
         * Describes the annotated operand fields to the LIR framework.
         */
        public static final LIRInstructionClass<AESEncrypt> TYPE = LIRInstructionClass.create(AESEncrypt.class);

        /**
         * Read only before the result is written, so Use lets the allocator give result the same
         * register.
         */
        @Use({REG}) protected Value state;
        /**
         * Alive keeps key valid for the whole instruction. This stops key from sharing a register
         * with result, which the move overwrites before AESE reads key.
         */
        @Alive({REG}) protected Value key;
        @Def({REG}) protected Value result;

        public AESEncrypt(Value state, Value result, Value key) {
            super(TYPE);
            this.state = state;
            this.key = key;
            this.result = result;
        }

        @Override
        protected void emitCode(CompilationResultBuilder crb, AArch64MacroAssembler masm) {
            Register ravalue = ValueUtil.asRegister(result);
            // Copying state into result first lets AESE work in place. If the allocator gave both
            // the same register, this is a self-move.
            masm.neon.moveVV(FullReg, ravalue, ValueUtil.asRegister(state));
            masm.neon.aese(ravalue, ValueUtil.asRegister(key));
        }
    }

    /**
     * Emits {@code AESD Vd.16B, Vn.16B}.
     */
    public static class AESDecrypt extends AArch64LIRInstruction {
        /**
         * Same operand layout and constraints as AESEncrypt.
         */
        public static final LIRInstructionClass<AESDecrypt> TYPE = LIRInstructionClass.create(AESDecrypt.class);

        @Use({REG}) protected Value state;
        @Alive({REG}) protected Value key;
        @Def({REG}) protected Value result;

        public AESDecrypt(Value state, Value result, Value key) {
            super(TYPE);
            this.state = state;
            this.key = key;
            this.result = result;
        }

        @Override
        protected void emitCode(CompilationResultBuilder crb, AArch64MacroAssembler masm) {
            Register ravalue = ValueUtil.asRegister(result);
            // As in AESEncrypt, copy the state, then apply AESD in place with the key.
            masm.neon.moveVV(FullReg, ravalue, ValueUtil.asRegister(state));
            masm.neon.aesd(ravalue, ValueUtil.asRegister(key));
        }
    }

    /**
     * Emits {@code AESMC Vd.16B, Vn.16B}.
     */
    public static class AESMixColumns extends AArch64LIRInstruction {
        public static final LIRInstructionClass<AESMixColumns> TYPE = LIRInstructionClass.create(AESMixColumns.class);

        /**
         * Used only at the start, so output may be allocated to the same register.
         */
        @Use({REG}) protected Value input;
        @Def({REG}) protected Value output;

        public AESMixColumns(Value input, Value output) {
            super(TYPE);
            this.input = input;
            this.output = output;
        }

        @Override
        protected void emitCode(CompilationResultBuilder crb, AArch64MacroAssembler masm) {
            // The destination register comes first and the source second.
            masm.neon.aesmc(ValueUtil.asRegister(output), ValueUtil.asRegister(input));
        }
    }

    /**
     * Emits {@code AESIMC Vd.16B, Vn.16B}.
     */
    public static class AESInvMixColumns extends AArch64LIRInstruction {
        public static final LIRInstructionClass<AESInvMixColumns> TYPE = LIRInstructionClass.create(AESInvMixColumns.class);

        @Use({REG}) protected Value input;
        @Def({REG}) protected Value output;

        public AESInvMixColumns(Value input, Value output) {
            super(TYPE);
            this.input = input;
            this.output = output;
        }

        @Override
        protected void emitCode(CompilationResultBuilder crb, AArch64MacroAssembler masm) {
            // Same operand order as AESMixColumns, using the inverse mix-columns instruction.
            masm.neon.aesimc(ValueUtil.asRegister(output), ValueUtil.asRegister(input));
        }
    }
}

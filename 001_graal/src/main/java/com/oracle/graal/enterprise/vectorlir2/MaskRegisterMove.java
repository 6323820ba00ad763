/*
 * Holds MaskMoveOp, an LIR instruction that copies opmask values, and the two emitters it
 * dispatches to. emitCode checks where the register allocator placed both operands. If both are
 * registers it calls emitMaskMove, which emits nothing when the registers are the same. Otherwise
 * it calls emitMaskMemoryMove, which loads a register from a stack slot or stores one to it. In
 * every path the kind given at construction picks kmovb, kmovw, kmovd or kmovq, and any other kind
 * throws at emission.
 */
package com.oracle.graal.enterprise.vectorlir2;

import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.HINT;
import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.REG;
import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.STACK;

import jdk.vm.ci.amd64.AMD64Kind;
import jdk.vm.ci.code.Register;
import jdk.vm.ci.code.ValueUtil;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.Value;

import org.graalvm.compiler.asm.amd64.AMD64Address;
import org.graalvm.compiler.asm.amd64.AMD64MacroAssembler;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.lir.LIRInstructionClass;
import org.graalvm.compiler.lir.StandardOp;
import org.graalvm.compiler.lir.amd64.AMD64LIRInstruction;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;

public class MaskRegisterMove {

    /**
     * Moves an opmask value between mask registers and stack slots. It is a ValueMoveOp, so the
     * register allocator can treat it as a plain copy.
     */
    public static class MaskMoveOp extends AMD64LIRInstruction implements StandardOp.ValueMoveOp {
        /**
         * Shared instruction descriptor handed to the superclass; it describes the annotated
         * operand fields below.
         */
        public static final LIRInstructionClass<MaskMoveOp> TYPE = LIRInstructionClass.create(MaskMoveOp.class);

        /**
         * Selects the kmov width. Only MASK8, MASK16, MASK32 and MASK64 are handled; any other
         * kind fails only when code is emitted, not here.
         */
        private final AMD64Kind kind;

        /**
         * The result may be placed in a register or on the stack, and HINT lets the allocator use
         * the input as a placement hint.
         */
        @Def({REG, STACK, HINT}) protected AllocatableValue result;
        @Use({REG, STACK}) protected AllocatableValue input;

        public MaskMoveOp(AMD64Kind kind, AllocatableValue result, AllocatableValue input) {
            super(TYPE);
            this.kind = kind;
            this.result = result;
            this.input = input;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
            // Only the register-to-register pair goes to emitMaskMove. All other placements,
            // including stack-to-stack, go to the memory path, which throws when neither operand
            // is a register.
            if (ValueUtil.isRegister(getResult()) && ValueUtil.isRegister(getInput())) {
                emitMaskMove(kind, masm, getResult(), getInput());
            } else {
                emitMaskMemoryMove(kind, crb, masm, getResult(), getInput());
            }
        }

        @Override
        public AllocatableValue getInput() {
            return input;
        }

        @Override
        public AllocatableValue getResult() {
            return result;
        }
    }

    // Emits the kmov form that loads a mask register from a stack slot or stores one into it.
    private static void emitMaskMemoryMove(AMD64Kind kind, CompilationResultBuilder crb, AMD64MacroAssembler masm,
                                           Value result, Value input) {
        // Load case: a register result filled from a spilled input.
        if (ValueUtil.isRegister(result) && ValueUtil.isStackSlot(input)) {
            Register dst = ValueUtil.asRegister(result);
            // Turns the stack slot into a frame address the kmov memory form can encode.
            AMD64Address src = (AMD64Address) crb.asAddress(input);
            switch (kind) {
                case MASK8:
                    masm.kmovb(dst, src);
                    break;
                case MASK16:
                    masm.kmovw(dst, src);
                    break;
                case MASK32:
                    masm.kmovd(dst, src);
                    break;
                case MASK64:
                    masm.kmovq(dst, src);
                    break;
                default:
                    throw GraalError.shouldNotReachHere("kind=" + kind + " input=" + input + " result=" + result);
            }
        } else if (ValueUtil.isStackSlot(result) && ValueUtil.isRegister(input)) {
            AMD64Address dst = (AMD64Address) crb.asAddress(result);
            Register src = ValueUtil.asRegister(input);
            switch (kind) {
                case MASK8:
                    masm.kmovb(dst, src);
                    break;
                case MASK16:
                    masm.kmovw(dst, src);
                    break;
                case MASK32:
                    masm.kmovd(dst, src);
                    break;
                case MASK64:
                    masm.kmovq(dst, src);
                    break;
                default:
                    throw GraalError.shouldNotReachHere("kind=" + kind + " input=" + input + " result=" + result);
            }
        } else {
            // Reached for stack-to-stack or other operand pairs, since no single kmov moves memory
            // to memory.
            throw GraalError.shouldNotReachHere("kind=" + kind + " input=" + input + " result=" + result);
        }
    }

    // Emits the kmov variant whose width matches the mask kind.
    private static void emitMaskMove(AMD64Kind kind, AMD64MacroAssembler masm, Value result,
                                     Value input) {
        // When the allocator assigns the same register to both operands, for example k1 to k1, the
        // copy is dropped.
        if (ValueUtil.asRegister(input).equals(ValueUtil.asRegister(result))) {
            return; // no-op
        }
        // For example, MASK16 with k2 as result and k1 as input emits kmovw k2, k1, which copies
        // the low 16 mask bits.
        switch (kind) {
            case MASK8:
                masm.kmovb(ValueUtil.asRegister(result), ValueUtil.asRegister(input));
                break;
            case MASK16:
                masm.kmovw(ValueUtil.asRegister(result), ValueUtil.asRegister(input));
                break;
            case MASK32:
                masm.kmovd(ValueUtil.asRegister(result), ValueUtil.asRegister(input));
                break;
            case MASK64:
                masm.kmovq(ValueUtil.asRegister(result), ValueUtil.asRegister(input));
                break;
            default:
                throw GraalError.shouldNotReachHere("kind=" + kind + " input=" + input + " result=" + result);
        }
    }
}

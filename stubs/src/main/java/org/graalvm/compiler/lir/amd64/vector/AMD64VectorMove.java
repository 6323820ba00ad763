/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir.amd64.vector;

import static jdk.vm.ci.code.ValueUtil.asRegister;
import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.COMPOSITE;
import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.REG;

import org.graalvm.compiler.asm.amd64.AMD64Address;
import org.graalvm.compiler.asm.amd64.AMD64Assembler.VexMoveOp;
import org.graalvm.compiler.asm.amd64.AMD64MacroAssembler;
import org.graalvm.compiler.asm.amd64.AVXKind;
import org.graalvm.compiler.asm.amd64.AVXKind.AVXSize;
import org.graalvm.compiler.lir.LIRFrameState;
import org.graalvm.compiler.lir.LIRInstructionClass;
import org.graalvm.compiler.lir.amd64.AMD64AddressValue;
import org.graalvm.compiler.lir.asm.ArrayDataPointerConstant;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;

import jdk.vm.ci.meta.AllocatableValue;

/** Moves of vector values between registers and memory. */
public class AMD64VectorMove {
    public static final class VectorLoadOp extends AMD64VectorInstruction {
        public static final LIRInstructionClass<VectorLoadOp> TYPE = LIRInstructionClass.create(VectorLoadOp.class);

        private final VexMoveOp op;
        @Def(REG) protected AllocatableValue result;
        @Use(COMPOSITE) protected AMD64AddressValue address;
        @State protected LIRFrameState state;

        public VectorLoadOp(AVXSize size, VexMoveOp op, AllocatableValue result, AMD64AddressValue address, LIRFrameState state) {
            super(TYPE, size);
            this.op = op;
            this.result = result;
            this.address = address;
            this.state = state;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
            // This stub ignores the frame state. Graal's vector load first records an implicit
            // exception at the current position when state is non-null.
            op.emit(masm, size, asRegister(result), address.toAddress());
        }
    }

    public static final class VectorStoreOp extends AMD64VectorInstruction {
        public static final LIRInstructionClass<VectorStoreOp> TYPE = LIRInstructionClass.create(VectorStoreOp.class);

        private final VexMoveOp op;
        @Use(COMPOSITE) protected AMD64AddressValue address;
        @Use(REG) protected AllocatableValue input;
        @State protected LIRFrameState state;

        public VectorStoreOp(AVXSize size, VexMoveOp op, AMD64AddressValue address, AllocatableValue input, LIRFrameState state) {
            super(TYPE, size);
            this.op = op;
            this.address = address;
            this.input = input;
            this.state = state;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
            // As with the load, this stub records no implicit exception for state, unlike Graal's
            // vector store.
            op.emit(masm, size, address.toAddress(), asRegister(input));
        }
    }

    /** Moves the low lane of a vector register into a general-purpose register. */
    public static final class AVXMoveToIntOp extends AMD64VectorInstruction {
        public static final LIRInstructionClass<AVXMoveToIntOp> TYPE = LIRInstructionClass.create(AVXMoveToIntOp.class);

        private final VexMoveOp opcode;
        @Def(REG) protected AllocatableValue result;
        @Use(REG) protected AllocatableValue input;

        public AVXMoveToIntOp(VexMoveOp opcode, AllocatableValue result, AllocatableValue input) {
            super(TYPE, AVXSize.XMM);
            this.opcode = opcode;
            this.result = result;
            this.input = input;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
            opcode.emit(masm, size, asRegister(result), asRegister(input));
        }
    }

    /** Loads an array placed in the data section into a vector register. */
    public static final class MoveFromArrayConstOp extends AMD64VectorInstruction {
        public static final LIRInstructionClass<MoveFromArrayConstOp> TYPE = LIRInstructionClass.create(MoveFromArrayConstOp.class);

        @Def(REG) protected AllocatableValue result;
        private final ArrayDataPointerConstant input;

        public MoveFromArrayConstOp(AllocatableValue result, ArrayDataPointerConstant input) {
            super(TYPE, AVXKind.getRegisterSize(result));
            this.result = result;
            this.input = input;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
            AMD64Address address = (AMD64Address) crb.recordDataSectionReference(crb.dataBuilder.createDataItem(input));
            VexMoveOp.VMOVDQU32.emit(masm, size, asRegister(result), address);
        }
    }
}

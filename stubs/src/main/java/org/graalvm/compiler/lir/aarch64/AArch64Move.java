/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir.aarch64;

import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.COMPOSITE;
import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.REG;

import org.graalvm.compiler.asm.aarch64.AArch64MacroAssembler;
import org.graalvm.compiler.lir.LIRInstructionClass;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;

import jdk.vm.ci.code.RegisterValue;
import jdk.vm.ci.meta.AllocatableValue;

/** Loads and stores of AArch64. */
public class AArch64Move {
    /** Loads the result from the address. */
    public static final class LoadOp extends AArch64LIRInstruction {
        public static final LIRInstructionClass<LoadOp> TYPE = LIRInstructionClass.create(LoadOp.class);

        @Def(REG) protected AllocatableValue result;
        @Use(COMPOSITE) protected AArch64AddressValue address;

        public LoadOp(AllocatableValue result, AArch64AddressValue address) {
            super(TYPE);
            this.result = result;
            this.address = address;
        }

        @Override
        protected void emitCode(CompilationResultBuilder crb, AArch64MacroAssembler masm) {
            // Always a plain ldr whatever the value's kind; the real LoadOp takes an AArch64Kind
            // that sets the access size.
            masm.transfer("ldr", (RegisterValue) result, address);
        }
    }

    /** Stores the input at the address. */
    public static final class StoreOp extends AArch64LIRInstruction {
        public static final LIRInstructionClass<StoreOp> TYPE = LIRInstructionClass.create(StoreOp.class);

        @Use(REG) protected AllocatableValue input;
        @Use(COMPOSITE) protected AArch64AddressValue address;

        public StoreOp(AllocatableValue input, AArch64AddressValue address) {
            super(TYPE);
            this.input = input;
            this.address = address;
        }

        @Override
        protected void emitCode(CompilationResultBuilder crb, AArch64MacroAssembler masm) {
            masm.transfer("str", (RegisterValue) input, address);
        }
    }
}

/*
 * Applies a three-operand VEX instruction whose second source is a vector constant kept in the
 * data section instead of in a register. emitCode turns the constant's elements into a new data
 * item aligned to the result kind's size, records a reference to obtain its address, and emits
 * opcode with result as destination, input as first source and that address as memory operand. The
 * constructor asserts that the constant is a VectorConstant, because emitCode casts to it without
 * checking.
 */
package com.oracle.graal.enterprise.vectorlir2;

import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.REG;

import jdk.vm.ci.amd64.AMD64Kind;
import jdk.vm.ci.code.ValueUtil;
import jdk.vm.ci.meta.AllocatableValue;

import org.graalvm.compiler.asm.amd64.AMD64Address;
import org.graalvm.compiler.asm.amd64.AMD64Assembler;
import org.graalvm.compiler.asm.amd64.AMD64MacroAssembler;
import org.graalvm.compiler.asm.amd64.AVXKind;
import org.graalvm.compiler.code.DataSection;
import org.graalvm.compiler.lir.ConstantValue;
import org.graalvm.compiler.lir.LIRInstructionClass;
import org.graalvm.compiler.lir.Opcode;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorInstruction;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;

import com.oracle.graal.enterprise.vectorplugins.VectorConstant;

public final class DataSectionVexOp extends AMD64VectorInstruction {
    public static final LIRInstructionClass<DataSectionVexOp> TYPE = LIRInstructionClass.create(DataSectionVexOp.class);

    /**
     * The instruction being emitted; the operand size is the size passed to the constructor.
     */
    @Opcode private final AMD64Assembler.VexRVMOp opcode;

    @Def(REG) protected AllocatableValue result;
    @Use(REG) protected AllocatableValue input;
    protected ConstantValue dataConstant;

    public DataSectionVexOp(AMD64Assembler.VexRVMOp opcode, AVXKind.AVXSize size, AllocatableValue result, AllocatableValue input, ConstantValue dataConstant) {
        super(TYPE, size);
        assert dataConstant.getConstant() instanceof VectorConstant;
        this.opcode = opcode;
        this.result = result;
        this.input = input;
        this.dataConstant = dataConstant;
    }

    @Override
    public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
        AMD64Kind kind = (AMD64Kind) result.getPlatformKind();
        // Alignment follows the result kind's byte size; it is applied after the item is created
        // and before the reference is recorded, so the recorded address sees the final alignment.
        int alignment = crb.dataBuilder.ensureValidDataAlignment(kind.getSizeInBytes());
        DataSection.Data data = crb.dataBuilder.createMultiDataItem(((VectorConstant) dataConstant.getConstant()).getElements());
        crb.dataBuilder.updateAlignment(data, alignment);
        AMD64Address dataAddr = (AMD64Address) crb.recordDataSectionReference(data);
        // size is the value given to the constructor, not one recomputed from the result kind.
        opcode.emit(masm, size, ValueUtil.asRegister(result), ValueUtil.asRegister(input), dataAddr);
    }
}

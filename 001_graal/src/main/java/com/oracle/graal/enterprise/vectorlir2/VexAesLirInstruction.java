/*
 * Wraps a VEX-encoded AES operation as an AMD64 LIR instruction that reads two register operands
 * and defines one register result. The Use and Def annotations let register allocation give
 * registers to source1, source2 and result before emitCode runs. emitCode then converts each
 * operand to its register and hands them to the op in result, source1, source2 order.
 */
package com.oracle.graal.enterprise.vectorlir2;

import jdk.vm.ci.code.ValueUtil;
import jdk.vm.ci.meta.Value;

import org.graalvm.compiler.asm.amd64.AMD64Assembler;
import org.graalvm.compiler.asm.amd64.AMD64MacroAssembler;
import org.graalvm.compiler.lir.LIRInstruction;
import org.graalvm.compiler.lir.LIRInstructionClass;
import org.graalvm.compiler.lir.Opcode;
import org.graalvm.compiler.lir.amd64.AMD64LIRInstruction;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;

public class VexAesLirInstruction extends AMD64LIRInstruction {
    public static final LIRInstructionClass<VexAesLirInstruction> TYPE = LIRInstructionClass.create(VexAesLirInstruction.class);
    
    @Opcode private final AMD64Assembler.VexAESOp op;
    
    @LIRInstruction.Use(LIRInstruction.OperandFlag.REG) protected Value source2;
    @LIRInstruction.Use(LIRInstruction.OperandFlag.REG) protected Value source1;
    @LIRInstruction.Def(LIRInstruction.OperandFlag.REG) protected Value result;
    
    /**
     * Arguments come in op, source1, source2, result order, which differs from the field
     * declaration order, so callers must follow this parameter list.
     */
    public VexAesLirInstruction(AMD64Assembler.VexAESOp op, Value source1, Value source2, Value result) {
        super(TYPE);
        this.op = op;
        this.source2 = source2;
        this.source1 = source1;
        this.result = result;
    }

    @Override
    public void emitCode(CompilationResultBuilder c, AMD64MacroAssembler masm) {
        op.emit(masm, ValueUtil.asRegister(result), ValueUtil.asRegister(source1), ValueUtil.asRegister(source2));
    }
    
}

/*
 * Emits the x86 WRPKRU instruction, which writes EAX into the protection-key rights register and
 * requires ECX and EDX to be zero. The value is first moved into EAX, then ECX and EDX are
 * cleared, then the raw opcode bytes are written.
 */
package com.oracle.graal.enterprise.intrinsics;

import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.amd64.AMD64Kind;
import jdk.vm.ci.code.ValueUtil;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.Value;

import org.graalvm.compiler.asm.amd64.AMD64MacroAssembler;
import org.graalvm.compiler.core.common.LIRKind;
import org.graalvm.compiler.lir.LIRInstruction;
import org.graalvm.compiler.lir.LIRInstructionClass;
import org.graalvm.compiler.lir.Opcode;
import org.graalvm.compiler.lir.amd64.AMD64LIRInstruction;
import org.graalvm.compiler.lir.amd64.AMD64Move;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;

@Opcode("WRPKRU")
public class WrpkruOp extends AMD64LIRInstruction {
    public static final LIRInstructionClass<WrpkruOp> TYPE = LIRInstructionClass.create(WrpkruOp.class);

    @LIRInstruction.Use
    protected Value value;
    /**
     * Pinning RAX, RCX and RDX as register temps tells the allocator that this op clobbers all
     * three.
     */
    @LIRInstruction.Temp(LIRInstruction.OperandFlag.REG)
    protected AllocatableValue raxTemp = AMD64.rax.asValue(LIRKind.value(AMD64Kind.DWORD));
    @LIRInstruction.Temp(LIRInstruction.OperandFlag.REG)
    protected AllocatableValue rcxTemp;
    @LIRInstruction.Temp(LIRInstruction.OperandFlag.REG)
    protected AllocatableValue rdxTemp;

    public WrpkruOp(Value value) {
        super(TYPE);
        this.value = value;
        rcxTemp = AMD64.rcx.asValue(LIRKind.value(AMD64Kind.DWORD));
        rdxTemp = AMD64.rdx.asValue(LIRKind.value(AMD64Kind.DWORD));
    }

    @Override
    public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
        AMD64Move.move(crb, masm, raxTemp, value);
        // Zeroing RCX and RDX meets WRPKRU's requirement; a nonzero ECX or EDX makes the
        // instruction fault.
        masm.xorq(ValueUtil.asRegister(rcxTemp), ValueUtil.asRegister(rcxTemp));
        masm.xorq(ValueUtil.asRegister(rdxTemp), ValueUtil.asRegister(rdxTemp));
        // WRPKRU encoding: 0F 01 EF
        masm.emitByte(15);
        masm.emitByte(1);
        masm.emitByte(239);
    }
}

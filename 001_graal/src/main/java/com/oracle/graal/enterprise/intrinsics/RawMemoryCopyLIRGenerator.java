package com.oracle.graal.enterprise.intrinsics;

import static jdk.vm.ci.code.ValueUtil.asRegister;
import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.REG;

import org.graalvm.compiler.asm.Label;
import org.graalvm.compiler.asm.amd64.AMD64Address;
import org.graalvm.compiler.asm.amd64.AMD64BaseAssembler.OperandSize;
import org.graalvm.compiler.asm.amd64.AMD64MacroAssembler;
import org.graalvm.compiler.core.common.LIRKind;
import org.graalvm.compiler.core.common.calc.Condition;
import org.graalvm.compiler.lir.LIRInstructionClass;
import org.graalvm.compiler.lir.amd64.AMD64LIRInstruction;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;
import org.graalvm.compiler.lir.gen.LIRGenerator;

import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.amd64.AMD64Kind;
import jdk.vm.ci.code.Register;
import jdk.vm.ci.code.RegisterValue;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.Value;

/**
 * Emits a raw memory copy of elements of one kind with the AMD64 string move: the source address
 * goes to RSI, the destination address to RDI and the element count to RCX. A copy whose ranges
 * may overlap runs backward when its destination lies above its source, so that no element is
 * overwritten before it is read.
 */
public class RawMemoryCopyLIRGenerator {
    private final JavaKind kind;
    private final boolean disjoint;
    private final LIRGenerator gen;

    public RawMemoryCopyLIRGenerator(JavaKind kind, boolean disjoint, LIRGenerator gen) {
        this.kind = kind;
        this.disjoint = disjoint;
        this.gen = gen;
    }

    public void emitCopy(Value src, Value dst, Value length) {
        LIRKind word = LIRKind.value(AMD64Kind.QWORD);
        RegisterValue source = AMD64.rsi.asValue(word);
        RegisterValue destination = AMD64.rdi.asValue(word);
        RegisterValue count = AMD64.rcx.asValue(word);
        gen.emitMove(source, src);
        gen.emitMove(destination, dst);
        gen.emitMove(count, length);
        gen.append(new RawMemoryCopyOp(kind, disjoint, source, destination, count));
    }

    static final class RawMemoryCopyOp extends AMD64LIRInstruction {
        public static final LIRInstructionClass<RawMemoryCopyOp> TYPE = LIRInstructionClass.create(RawMemoryCopyOp.class);

        private final JavaKind kind;
        private final boolean disjoint;
        // The string move advances all three registers, so none of them holds its value after.
        @Use(REG) protected AllocatableValue source;
        @Use(REG) protected AllocatableValue destination;
        @Use(REG) protected AllocatableValue count;

        RawMemoryCopyOp(JavaKind kind, boolean disjoint, AllocatableValue source, AllocatableValue destination, AllocatableValue count) {
            super(TYPE);
            this.kind = kind;
            this.disjoint = disjoint;
            this.source = source;
            this.destination = destination;
            this.count = count;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
            int scale = kind.getByteCount();
            OperandSize size = scale == 1 ? OperandSize.BYTE : scale == 2 ? OperandSize.WORD : scale == 4 ? OperandSize.DWORD : OperandSize.QWORD;
            if (disjoint) {
                masm.repMovs(size);
                return;
            }
            Register src = asRegister(source);
            Register dst = asRegister(destination);
            Register cnt = asRegister(count);
            Label forward = new Label();
            Label done = new Label();
            // A destination at or below the source is never overwritten before it is read forward.
            masm.cmpq(dst, src);
            masm.jcc(Condition.BE, forward);
            // Backward from the last element of each range.
            masm.leaq(src, new AMD64Address(src, cnt, scale, -scale));
            masm.leaq(dst, new AMD64Address(dst, cnt, scale, -scale));
            masm.std();
            masm.repMovs(size);
            masm.cld();
            masm.jmp(done);
            masm.bind(forward);
            masm.repMovs(size);
            masm.bind(done);
        }
    }
}

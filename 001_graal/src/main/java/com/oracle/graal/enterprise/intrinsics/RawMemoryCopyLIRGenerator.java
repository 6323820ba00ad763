/*
 * Turns a raw memory copy into target instructions. emitCopy picks the AArch64 or the AMD64
 * instruction by the target architecture and first moves the three inputs into registers the
 * instruction may advance. Each instruction keeps the element kind, whose size is the step of
 * every copy, and whether the ranges are known to be disjoint. For ranges that may overlap, the
 * emitted code compares the two addresses at run time to choose the direction.
 */
package com.oracle.graal.enterprise.intrinsics;

import static jdk.vm.ci.code.ValueUtil.asRegister;
import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.REG;

import org.graalvm.compiler.asm.Label;
import org.graalvm.compiler.asm.aarch64.AArch64Address;
import org.graalvm.compiler.asm.aarch64.AArch64MacroAssembler;
import org.graalvm.compiler.asm.amd64.AMD64Address;
import org.graalvm.compiler.asm.amd64.AMD64BaseAssembler.OperandSize;
import org.graalvm.compiler.asm.amd64.AMD64MacroAssembler;
import org.graalvm.compiler.core.common.LIRKind;
import org.graalvm.compiler.core.common.calc.Condition;
import org.graalvm.compiler.lir.LIRInstructionClass;
import org.graalvm.compiler.lir.aarch64.AArch64LIRInstruction;
import org.graalvm.compiler.lir.amd64.AMD64LIRInstruction;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;
import org.graalvm.compiler.lir.gen.LIRGenerator;

import jdk.vm.ci.aarch64.AArch64;
import jdk.vm.ci.aarch64.AArch64Kind;
import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.amd64.AMD64Kind;
import jdk.vm.ci.code.Register;
import jdk.vm.ci.code.RegisterValue;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.Value;

/**
 * Emits a raw memory copy of elements of one kind. On AMD64 with the string move: the source
 * address goes to RSI, the destination address to RDI and the element count to RCX. On AArch64
 * with a loop that loads and stores one element at a time. A copy whose ranges may overlap runs
 * backward when its destination lies above its source, so that no element is overwritten before
 * it is read.
 */
public class RawMemoryCopyLIRGenerator {
    /**
     * Its byte count is the stride of every load and store and picks the operand size of the
     * string move.
     */
    private final JavaKind kind;
    /**
     * True lets the copy skip the run-time overlap test and always run forward.
     */
    private final boolean disjoint;
    private final LIRGenerator gen;

    public RawMemoryCopyLIRGenerator(JavaKind kind, boolean disjoint, LIRGenerator gen) {
        this.kind = kind;
        this.disjoint = disjoint;
        this.gen = gen;
    }

    /**
     * src and dst are addresses and length is an element count, not a byte count; the emitted code
     * scales it by the element size.
     */
    public void emitCopy(Value src, Value dst, Value length) {
        if (gen.target().arch instanceof AArch64) {
            // emitMove copies each input into a new variable, so the op can advance the pointers
            // and count down without touching the caller's values; the extra QWORD variable is the
            // scratch register for each element.
            gen.append(new AArch64RawMemoryCopyOp(kind, disjoint, gen.emitMove(src), gen.emitMove(dst), gen.emitMove(length), gen.newVariable(LIRKind.value(AArch64Kind.QWORD))));
            return;
        }
        // Any architecture other than AArch64 takes this path. The AMD64 string move uses RSI, RDI
        // and RCX implicitly, so the values must sit in exactly those registers.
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
        // The string move advances all three registers (fresh copies that nothing reads after);
        // @Alive keeps each live through the whole op, so no other operand of it gets its register.
        @Alive(REG) protected AllocatableValue source;
        @Alive(REG) protected AllocatableValue destination;
        @Alive(REG) protected AllocatableValue count;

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
            // Maps the element size to the string-move width: a char's 2 bytes select WORD, and a
            // long's 8 bytes select QWORD.
            OperandSize size = scale == 1 ? OperandSize.BYTE : scale == 2 ? OperandSize.WORD : scale == 4 ? OperandSize.DWORD : OperandSize.QWORD;
            if (disjoint) {
                // With disjoint ranges a plain forward copy of RCX elements is enough; an RCX of 0
                // copies nothing.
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
            // Setting the direction flag makes the string move decrement RSI and RDI; the cld
            // right after restores forward moves for later string instructions.
            masm.std();
            masm.repMovs(size);
            masm.cld();
            masm.jmp(done);
            masm.bind(forward);
            masm.repMovs(size);
            masm.bind(done);
        }
    }

    static final class AArch64RawMemoryCopyOp extends AArch64LIRInstruction {
        public static final LIRInstructionClass<AArch64RawMemoryCopyOp> TYPE = LIRInstructionClass.create(AArch64RawMemoryCopyOp.class);

        private final JavaKind kind;
        private final boolean disjoint;
        // The loop advances all three registers (fresh copies), and the temporary must not share one of them.
        @Alive(REG) protected AllocatableValue source;
        @Alive(REG) protected AllocatableValue destination;
        @Alive(REG) protected AllocatableValue count;
        @Temp(REG) protected AllocatableValue element;

        AArch64RawMemoryCopyOp(JavaKind kind, boolean disjoint, AllocatableValue source, AllocatableValue destination, AllocatableValue count, AllocatableValue element) {
            super(TYPE);
            this.kind = kind;
            this.disjoint = disjoint;
            this.source = source;
            this.destination = destination;
            this.count = count;
            this.element = element;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AArch64MacroAssembler masm) {
            int scale = kind.getByteCount();
            Register src = asRegister(source);
            Register dst = asRegister(destination);
            Register cnt = asRegister(count);
            Register tmp = asRegister(element);
            Label done = new Label();
            // Both loops copy before they test the count, so a count of 0 must skip them here;
            // otherwise one element would be copied and the count would wrap.
            masm.cbz(64, cnt, done);
            if (!disjoint) {
                Label forward = new Label();
                Label backward = new Label();
                // A destination at or below the source is never overwritten before it is read forward.
                masm.cmp(64, dst, src);
                masm.branchConditionally(Condition.BE, forward);
                // Backward from the end of each range.
                masm.add(64, src, src, cnt, Integer.numberOfTrailingZeros(scale));
                masm.add(64, dst, dst, cnt, Integer.numberOfTrailingZeros(scale));
                masm.bind(backward);
                // Pre-indexing lowers the pointer by one element before the access, so the first
                // pass copies the last element and the final pass copies the first.
                masm.ldr(scale * 8, tmp, AArch64Address.createPreIndexedImmediateAddress(src, -scale));
                masm.str(scale * 8, tmp, AArch64Address.createPreIndexedImmediateAddress(dst, -scale));
                // subs sets the flags, so NE repeats the loop until the count reaches 0, copying
                // exactly cnt elements.
                masm.subs(64, cnt, cnt, 1);
                masm.branchConditionally(Condition.NE, backward);
                // Skips the forward loop, which follows for both the disjoint path and the overlap
                // test's forward branch.
                masm.jmp(done);
                masm.bind(forward);
            }
            Label loop = new Label();
            masm.bind(loop);
            // Post-indexing accesses the current element and then advances the pointer; scale * 8
            // is the access width in bits, for example 16 for char.
            masm.ldr(scale * 8, tmp, AArch64Address.createPostIndexedImmediateAddress(src, scale));
            masm.str(scale * 8, tmp, AArch64Address.createPostIndexedImmediateAddress(dst, scale));
            masm.subs(64, cnt, cnt, 1);
            masm.branchConditionally(Condition.NE, loop);
            masm.bind(done);
        }
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.asm.aarch64;

import org.graalvm.compiler.asm.AbstractAddress;
import org.graalvm.compiler.asm.Assembler;
import org.graalvm.compiler.asm.Label;
import org.graalvm.compiler.asm.aarch64.AArch64ASIMDAssembler.ASIMDSize;
import org.graalvm.compiler.asm.aarch64.AArch64ASIMDAssembler.ElementSize;
import org.graalvm.compiler.core.common.calc.Condition;

import jdk.vm.ci.aarch64.AArch64;
import jdk.vm.ci.aarch64.AArch64Kind;
import jdk.vm.ci.code.Register;
import jdk.vm.ci.code.RegisterValue;
import jdk.vm.ci.code.TargetDescription;
import jdk.vm.ci.meta.PlatformKind;

/** The AArch64 assembler, with the Advanced SIMD instructions in neon. */
public class AArch64MacroAssembler extends Assembler {
    /** A scratch register, handed back when the try block that holds it ends. */
    public static final class ScratchRegister implements AutoCloseable {
        private final Register register;

        ScratchRegister(Register register) {
            this.register = register;
        }

        public Register getRegister() {
            return register;
        }

        /**
         * Does nothing here, so the register is never handed back; in the compiler, closing
         * returns the register to the assembler's free scratch registers.
         */
        @Override
        public void close() {
        }
    }

    public final AArch64ASIMDMacroAssembler neon;
    private String pendingDataAddress;

    public AArch64MacroAssembler(TargetDescription target) {
        super(target);
        this.neon = new AArch64ASIMDMacroAssembler(this);
    }

    /**
     * Always r8 here, even while an earlier ScratchRegister is still open; the compiler's
     * assembler hands out a scratch register not in use and fails when none is left.
     */
    public ScratchRegister getScratchRegister() {
        return new ScratchRegister(AArch64.r8);
    }

    @Override
    public AbstractAddress makeDataSectionAddress(int index) {
        pendingDataAddress = "data" + index;
        return new AArch64Address(pendingDataAddress);
    }

    /** Puts the address of the data item referenced last into dst, by its page and the offset in it. */
    public void adrpAdd(Register dst) {
        // Here the address is the one named by the last makeDataSectionAddress call, so that call
        // must come first; before any such call the recorded operand is null.
        record("adrp", scalarName(dst, 64), pendingDataAddress);
        record("add", scalarName(dst, 64), scalarName(dst, 64), ":lo12:" + pendingDataAddress);
    }

    /** Loads a SIMD register of the given size in bits from memory. */
    public void fldr(int size, Register dst, AArch64Address address) {
        record("ldr", simdName(dst, size), address);
    }

    /** Moves size bits between registers of either bank. */
    public void fmov(int size, Register dst, Register src) {
        record("fmov", scalarName(dst, size), scalarName(src, size));
    }

    /** Compares two registers of size bits, setting the flags as x - y does. */
    public void cmp(int size, Register x, Register y) {
        record("cmp", scalarName(x, size), scalarName(y, size));
    }

    /** Branches to the label if the flags of the last comparison satisfy the condition. */
    public void branchConditionally(Condition condition, Label label) {
        String[] suffixes = {"eq", "ne", "lt", "le", "gt", "ge", "lo", "ls", "hi", "hs"};
        record("b." + suffixes[condition.ordinal()], nameOf(label));
    }

    public void jmp(Label label) {
        record("b", nameOf(label));
    }

    /** Branches to the label if the register of size bits is zero. */
    public void cbz(int size, Register reg, Label label) {
        record("cbz", scalarName(reg, size), nameOf(label));
    }

    /** dst = src1 + (src2 shifted left by shift). */
    public void add(int size, Register dst, Register src1, Register src2, int shift) {
        record("add", scalarName(dst, size), scalarName(src1, size), scalarName(src2, size), "lsl #" + shift);
    }

    /** dst = src - imm, setting the flags. */
    public void subs(int size, Register dst, Register src, int imm) {
        record("subs", scalarName(dst, size), scalarName(src, size), "#" + imm);
    }

    /** Loads srcSize bits from memory into dst, zero-extended. */
    public void ldr(int srcSize, Register dst, AArch64Address address) {
        record(srcSize == 8 ? "ldrb" : srcSize == 16 ? "ldrh" : "ldr", scalarName(dst, srcSize == 64 ? 64 : 32), address);
    }

    /** Stores the low destSize bits of src to memory. */
    public void str(int destSize, Register src, AArch64Address address) {
        record(destSize == 8 ? "strb" : destSize == 16 ? "strh" : "str", scalarName(src, destSize == 64 ? 64 : 32), address);
    }

    /** Loads or stores the register at the address: a general register named by its width, a SIMD one by its size (q, d or s). */
    public void transfer(String mnemonic, RegisterValue value, Object address) {
        int size = value.getPlatformKind().getSizeInBytes() * 8;
        Register reg = value.getRegister();
        record(mnemonic, reg.getRegisterCategory().equals(AArch64.CPU) ? scalarName(reg, size) : simdName(reg, size), address);
    }

    /** A SIMD register named by the size in bits it transfers: q, d or s. */
    private static String simdName(Register reg, int size) {
        return (size == 128 ? "q" : size == 64 ? "d" : "s") + reg.name.substring(1);
    }

    private static String scalarName(Register reg, int size) {
        if (reg.getRegisterCategory().equals(AArch64.CPU)) {
            return (size == 64 ? "x" : "w") + reg.name.substring(1);
        }
        return (size == 64 ? "d" : "s") + reg.name.substring(1);
    }

    @Override
    protected String registerName(Register register, PlatformKind kind) {
        AArch64Kind aarch64Kind = (AArch64Kind) kind;
        if (register.getRegisterCategory().equals(AArch64.CPU)) {
            return scalarName(register, aarch64Kind.getSizeInBytes() == 8 ? 64 : 32);
        }
        if (aarch64Kind.getVectorLength() > 1) {
            return AArch64ASIMDAssembler.vector(register, ASIMDSize.fromVectorKind(kind), ElementSize.fromKind(kind));
        }
        return ElementSize.fromKind(kind).suffix + register.name.substring(1);
    }
}

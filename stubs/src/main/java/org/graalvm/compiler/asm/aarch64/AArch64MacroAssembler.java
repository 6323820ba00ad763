/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.asm.aarch64;

import org.graalvm.compiler.asm.AbstractAddress;
import org.graalvm.compiler.asm.Assembler;
import org.graalvm.compiler.asm.aarch64.AArch64ASIMDAssembler.ASIMDSize;
import org.graalvm.compiler.asm.aarch64.AArch64ASIMDAssembler.ElementSize;

import jdk.vm.ci.aarch64.AArch64;
import jdk.vm.ci.aarch64.AArch64Kind;
import jdk.vm.ci.code.Register;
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
        record("adrp", scalarName(dst, 64), pendingDataAddress);
        record("add", scalarName(dst, 64), scalarName(dst, 64), ":lo12:" + pendingDataAddress);
    }

    /** Loads a SIMD register of the given size in bits from memory. */
    public void fldr(int size, Register dst, AArch64Address address) {
        record("ldr", (size == 128 ? "q" : size == 64 ? "d" : "s") + dst.name.substring(1), address);
    }

    /** Moves size bits between registers of either bank. */
    public void fmov(int size, Register dst, Register src) {
        record("fmov", scalarName(dst, size), scalarName(src, size));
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

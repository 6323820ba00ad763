/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.asm.aarch64;

import jdk.vm.ci.aarch64.AArch64Kind;
import jdk.vm.ci.code.Register;
import jdk.vm.ci.meta.PlatformKind;

/** The Advanced SIMD instructions of AArch64; each records itself through the macro assembler it belongs to. */
public class AArch64ASIMDAssembler {
    /** The part of a SIMD register an instruction uses: the low 64 bits or all 128. */
    public enum ASIMDSize {
        HalfReg(64),
        FullReg(128);

        private final int bits;

        ASIMDSize(int bits) {
            this.bits = bits;
        }

        public int bits() {
            return bits;
        }

        public int bytes() {
            return bits / 8;
        }

        public static ASIMDSize fromVectorKind(PlatformKind kind) {
            return kind.getSizeInBytes() > 8 ? FullReg : HalfReg;
        }
    }

    /** The size of the lanes of an instruction. */
    public enum ElementSize {
        Byte(8, "b"),
        HalfWord(16, "h"),
        Word(32, "s"),
        DoubleWord(64, "d");

        private final int bits;
        final String suffix;

        ElementSize(int bits, String suffix) {
            this.bits = bits;
            this.suffix = suffix;
        }

        public int bits() {
            return bits;
        }

        public int bytes() {
            return bits / 8;
        }

        public static ElementSize fromSize(int size) {
            for (ElementSize e : values()) {
                if (e.bits == size) {
                    return e;
                }
            }
            throw new IllegalArgumentException("no element size of " + size + " bits");
        }

        /** The size of the lanes of the kind; a scalar kind is one lane. */
        public static ElementSize fromKind(PlatformKind kind) {
            return fromSize(((AArch64Kind) kind).getScalar().getSizeInBytes() * 8);
        }
    }

    protected final AArch64MacroAssembler asm;

    protected AArch64ASIMDAssembler(AArch64MacroAssembler asm) {
        this.asm = asm;
    }

    /** The register with the arrangement of its lanes, e.g. v3.4s. */
    static String vector(Register reg, ASIMDSize size, ElementSize eSize) {
        return reg.name + "." + (size.bits() / eSize.bits()) + eSize.suffix;
    }

    public void aese(Register dst, Register src) {
        asm.record("aese", vector(dst, ASIMDSize.FullReg, ElementSize.Byte), vector(src, ASIMDSize.FullReg, ElementSize.Byte));
    }

    public void aesd(Register dst, Register src) {
        asm.record("aesd", vector(dst, ASIMDSize.FullReg, ElementSize.Byte), vector(src, ASIMDSize.FullReg, ElementSize.Byte));
    }

    public void aesmc(Register dst, Register src) {
        asm.record("aesmc", vector(dst, ASIMDSize.FullReg, ElementSize.Byte), vector(src, ASIMDSize.FullReg, ElementSize.Byte));
    }

    public void aesimc(Register dst, Register src) {
        asm.record("aesimc", vector(dst, ASIMDSize.FullReg, ElementSize.Byte), vector(src, ASIMDSize.FullReg, ElementSize.Byte));
    }

    /** Every lane of dst gets the low eSize bits of the general-purpose register src. */
    public void dupVG(ASIMDSize size, ElementSize eSize, Register dst, Register src) {
        asm.record("dup", vector(dst, size, eSize), (eSize == ElementSize.DoubleWord ? "x" : "w") + src.name.substring(1));
    }

    /** Every lane of dst gets lane index of src. */
    public void dupVX(ASIMDSize size, ElementSize eSize, Register dst, Register src, int index) {
        asm.record("dup", vector(dst, size, eSize), src.name + "." + eSize.suffix + "[" + index + "]");
    }

    /** Places the lowest elements of src1 and src2 alternately into dst. */
    public void zip1VVV(ASIMDSize size, ElementSize eSize, Register dst, Register src1, Register src2) {
        asm.record("zip1", vector(dst, size, eSize), vector(src1, size, eSize), vector(src2, size, eSize));
    }

    /** Sets each lane of dst to all ones where the lane of src is negative, else to zero. */
    public void cmltZeroVV(ASIMDSize size, ElementSize eSize, Register dst, Register src) {
        asm.record("cmlt", vector(dst, size, eSize), vector(src, size, eSize), "#0");
    }

    public void andVVV(ASIMDSize size, Register dst, Register src1, Register src2) {
        asm.record("and", vector(dst, size, ElementSize.Byte), vector(src1, size, ElementSize.Byte), vector(src2, size, ElementSize.Byte));
    }

    /** Adds adjacent lane pairs: those of src1 into the low half of dst, those of src2 into the high half. */
    public void addpVVV(ASIMDSize size, ElementSize eSize, Register dst, Register src1, Register src2) {
        asm.record("addp", vector(dst, size, eSize), vector(src1, size, eSize), vector(src2, size, eSize));
    }

    /** Bitwise select: each bit of dst takes the bit of src1 where dst has a one, else that of src2. */
    public void bslVVV(ASIMDSize size, Register dst, Register src1, Register src2) {
        asm.record("bsl", vector(dst, size, ElementSize.Byte), vector(src1, size, ElementSize.Byte), vector(src2, size, ElementSize.Byte));
    }
}

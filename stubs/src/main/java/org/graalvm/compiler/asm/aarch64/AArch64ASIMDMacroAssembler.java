/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.asm.aarch64;

import jdk.vm.ci.aarch64.AArch64;
import jdk.vm.ci.code.Register;

/** Advanced SIMD instructions composed of the plain ones, and the immediates they can encode. */
public class AArch64ASIMDMacroAssembler extends AArch64ASIMDAssembler {
    public AArch64ASIMDMacroAssembler(AArch64MacroAssembler asm) {
        super(asm);
    }

    /**
     * Whether a move-immediate writes the value into every lane of the size: any byte; a halfword
     * or word with one non-zero byte; a doubleword whose bytes are each 0x00 or 0xFF.
     */
    public static boolean isMoveImmediate(ElementSize size, long imm) {
        long value = size == ElementSize.DoubleWord ? imm : imm & ((1L << size.bits()) - 1);
        int nonZeroBytes = 0;
        for (int i = 0; i < size.bytes(); i++) {
            long b = (value >>> (8 * i)) & 0xFF;
            if (size == ElementSize.DoubleWord && b != 0 && b != 0xFF) {
                return false;
            }
            nonZeroBytes += b != 0 ? 1 : 0;
        }
        return size == ElementSize.DoubleWord || nonZeroBytes <= 1;
    }

    /** Whether a float move-immediate holds the value: +-(16..31)/16 * 2^(-3..4). */
    public static boolean isMoveImmediate(float value) {
        return isMoveImmediate((double) value);
    }

    /** Whether a double move-immediate holds the value: +-(16..31)/16 * 2^(-3..4). */
    public static boolean isMoveImmediate(double value) {
        double magnitude = Math.abs(value);
        for (int exponent = -3; exponent <= 4; exponent++) {
            double scaled = magnitude / Math.scalb(1.0, exponent) * 16;
            if (scaled >= 16 && scaled <= 31 && scaled == Math.rint(scaled)) {
                return true;
            }
        }
        return false;
    }

    public void moveVI(ASIMDSize size, ElementSize eSize, Register dst, long imm) {
        asm.record("movi", vector(dst, size, eSize), "#" + imm);
    }

    public void moveVI(ASIMDSize size, Register dst, float imm) {
        asm.record("fmov", vector(dst, size, ElementSize.Word), "#" + imm);
    }

    public void moveVI(ASIMDSize size, Register dst, double imm) {
        asm.record("fmov", vector(dst, size, ElementSize.DoubleWord), "#" + imm);
    }

    /** Sets every byte of dst to the immediate. */
    public void moviVI(ASIMDSize size, Register dst, long imm) {
        asm.record("movi", vector(dst, size, ElementSize.Byte), "#" + imm);
    }

    /** Sets every word of dst to the inverted immediate. */
    public void mvniVI(ASIMDSize size, Register dst, long imm) {
        asm.record("mvni", vector(dst, size, ElementSize.Word), "#" + imm);
    }

    public void moveVV(ASIMDSize size, Register dst, Register src) {
        asm.record("mov", vector(dst, size, ElementSize.Byte), vector(src, size, ElementSize.Byte));
    }

    /** Copies lane index of src into dst: into the low lane of a SIMD register, or into a general-purpose register. */
    public void moveFromIndex(ElementSize dstESize, ElementSize srcESize, Register dst, Register src, int index) {
        String source = src.name + "." + srcESize.suffix + "[" + index + "]";
        if (dst.getRegisterCategory().equals(AArch64.CPU)) {
            asm.record("umov", (dstESize == ElementSize.DoubleWord ? "x" : "w") + dst.name.substring(1), source);
        } else {
            asm.record("dup", dstESize.suffix + dst.name.substring(1), source);
        }
    }

    /** Rotates the lanes of src down by index, so that lane index lands in lane 0 of dst. */
    public void elementRor(ASIMDSize size, ElementSize eSize, Register dst, Register src, int index) {
        asm.record("ext", vector(dst, size, ElementSize.Byte), vector(src, size, ElementSize.Byte), vector(src, size, ElementSize.Byte), "#" + index * eSize.bytes());
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.asm.amd64;

import static jdk.vm.ci.amd64.AMD64.CPUFeature.AVX;
import static jdk.vm.ci.amd64.AMD64.CPUFeature.AVX2;
import static jdk.vm.ci.amd64.AMD64.CPUFeature.AVX512BW;
import static jdk.vm.ci.amd64.AMD64.CPUFeature.AVX512DQ;
import static jdk.vm.ci.amd64.AMD64.CPUFeature.AVX512F;

import java.util.EnumSet;

import org.graalvm.compiler.asm.amd64.AVXKind.AVXSize;
import org.graalvm.compiler.core.common.calc.Condition;

import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.amd64.AMD64.CPUFeature;
import jdk.vm.ci.amd64.AMD64Kind;
import jdk.vm.ci.code.Register;
import jdk.vm.ci.code.TargetDescription;

/** The AMD64 assembler: the AVX instruction families the project emits, each op recording itself. */
public class AMD64Assembler extends AMD64BaseAssembler {
    public AMD64Assembler(TargetDescription target) {
        super(target);
    }

    /** Names a register as the given operation size sees it: an XMM register as xmm, ymm or zmm. */
    public static Object operand(Object o, AVXSize size) {
        if (o instanceof Register && ((Register) o).getRegisterCategory().equals(AMD64.XMM) && (size == AVXSize.YMM || size == AVXSize.ZMM)) {
            return size.name().toLowerCase() + ((Register) o).name.substring(3);
        }
        return o;
    }

    /** Records an instruction whose register operands are named for the given size. */
    public void recordSized(String mnemonic, AVXSize size, Object... operands) {
        Object[] named = new Object[operands.length];
        for (int i = 0; i < operands.length; i++) {
            named[i] = operand(operands[i], size);
        }
        record(mnemonic, named);
    }

    /**
     * An AVX operation. It needs the vex128 feature for the VEX form of 128 bits and less, vex256
     * for the VEX form of 256 bits, and AVX512F with evex for the EVEX form; an operation with no
     * VEX form needs AVX512VL below 512 bits. A missing feature means no such form.
     */
    public abstract static class VexOp {
        /**
         * Each op holds only its name and three features, while Graal's ops also hold the prefix,
         * opcode-map and opcode bytes they encode with.
         */
        private final String name;
        private final CPUFeature vex128;
        private final CPUFeature vex256;
        private final CPUFeature evex;

        protected VexOp(String name, CPUFeature vex128, CPUFeature vex256, CPUFeature evex) {
            this.name = name;
            this.vex128 = vex128;
            this.vex256 = vex256;
            this.evex = evex;
        }

        public boolean isSupported(EnumSet<CPUFeature> features, AVXSize size) {
            boolean evexForm = evex != null && features.contains(AVX512F) && features.contains(evex);
            if (size == AVXSize.ZMM) {
                return evexForm;
            }
            CPUFeature vex = size == AVXSize.YMM ? vex256 : vex128;
            if (vex != null) {
                return features.contains(vex);
            }
            return evexForm && features.contains(CPUFeature.AVX512VL);
        }

        public boolean isSupported(AMD64 arch, AMD64Kind kind) {
            return isSupported(arch.getFeatures(), AVXKind.getRegisterSize(kind));
        }

        public boolean isSupported(AMD64MacroAssembler masm, AVXSize size) {
            return isSupported(((AMD64) masm.target.arch).getFeatures(), size);
        }

        protected void record(AMD64Assembler asm, AVXSize size, Object... operands) {
            // Every emit in this stub ends here, so nothing is encoded: the mnemonic and the
            // size-named operands go to recordSized and then to record, whereas Graal's emit
            // writes the instruction bytes into the code buffer.
            asm.recordSized(toString(), size, operands);
        }

        @Override
        public String toString() {
            return name.replace("_AVX512", "").toLowerCase();
        }
    }

    /** Result register and one register or memory source. */
    public static class VexRMOp extends VexOp {
        // @formatter:off
        public static final VexRMOp VPABSB       = new VexRMOp("VPABSB", AVX, AVX2, AVX512BW);
        public static final VexRMOp VPABSW       = new VexRMOp("VPABSW", AVX, AVX2, AVX512BW);
        public static final VexRMOp VPABSD       = new VexRMOp("VPABSD", AVX, AVX2, AVX512F);
        public static final VexRMOp VPABSQ       = new VexRMOp("VPABSQ", null, null, AVX512F);
        public static final VexRMOp VSQRTPS      = new VexRMOp("VSQRTPS", AVX, AVX, AVX512F);
        public static final VexRMOp VSQRTPD      = new VexRMOp("VSQRTPD", AVX, AVX, AVX512F);
        public static final VexRMOp VSQRTSS      = new VexRMOp("VSQRTSS", AVX, null, AVX512F);
        public static final VexRMOp VSQRTSD      = new VexRMOp("VSQRTSD", AVX, null, AVX512F);
        public static final VexRMOp VCVTPD2PS    = new VexRMOp("VCVTPD2PS", AVX, AVX, AVX512F);
        public static final VexRMOp VCVTTPD2DQ   = new VexRMOp("VCVTTPD2DQ", AVX, AVX, AVX512F);
        public static final VexRMOp VCVTTPD2QQ   = new VexRMOp("VCVTTPD2QQ", null, null, AVX512DQ);
        public static final VexRMOp VCVTPS2PD    = new VexRMOp("VCVTPS2PD", AVX, AVX, AVX512F);
        public static final VexRMOp VCVTTPS2DQ   = new VexRMOp("VCVTTPS2DQ", AVX, AVX, AVX512F);
        public static final VexRMOp VCVTTPS2QQ   = new VexRMOp("VCVTTPS2QQ", null, null, AVX512DQ);
        public static final VexRMOp VCVTDQ2PD    = new VexRMOp("VCVTDQ2PD", AVX, AVX, AVX512F);
        public static final VexRMOp VCVTDQ2PS    = new VexRMOp("VCVTDQ2PS", AVX, AVX, AVX512F);
        public static final VexRMOp VCVTQQ2PS    = new VexRMOp("VCVTQQ2PS", null, null, AVX512DQ);
        public static final VexRMOp VCVTQQ2PD    = new VexRMOp("VCVTQQ2PD", null, null, AVX512DQ);
        public static final VexRMOp VCVTTSD2SI   = new VexRMOp("VCVTTSD2SI", AVX, null, AVX512F);
        public static final VexRMOp VCVTTSD2SQ   = new VexRMOp("VCVTTSD2SQ", AVX, null, AVX512F);
        public static final VexRMOp VCVTTSS2SI   = new VexRMOp("VCVTTSS2SI", AVX, null, AVX512F);
        public static final VexRMOp VCVTTSS2SQ   = new VexRMOp("VCVTTSS2SQ", AVX, null, AVX512F);
        public static final VexRMOp VPMOVSXBW    = new VexRMOp("VPMOVSXBW", AVX, AVX2, AVX512BW);
        public static final VexRMOp VPMOVSXBD    = new VexRMOp("VPMOVSXBD", AVX, AVX2, AVX512F);
        public static final VexRMOp VPMOVSXBQ    = new VexRMOp("VPMOVSXBQ", AVX, AVX2, AVX512F);
        public static final VexRMOp VPMOVSXWD    = new VexRMOp("VPMOVSXWD", AVX, AVX2, AVX512F);
        public static final VexRMOp VPMOVSXWQ    = new VexRMOp("VPMOVSXWQ", AVX, AVX2, AVX512F);
        public static final VexRMOp VPMOVSXDQ    = new VexRMOp("VPMOVSXDQ", AVX, AVX2, AVX512F);
        public static final VexRMOp VPMOVZXBW    = new VexRMOp("VPMOVZXBW", AVX, AVX2, AVX512BW);
        public static final VexRMOp VPMOVZXBD    = new VexRMOp("VPMOVZXBD", AVX, AVX2, AVX512F);
        public static final VexRMOp VPMOVZXBQ    = new VexRMOp("VPMOVZXBQ", AVX, AVX2, AVX512F);
        public static final VexRMOp VPMOVZXWD    = new VexRMOp("VPMOVZXWD", AVX, AVX2, AVX512F);
        public static final VexRMOp VPMOVZXWQ    = new VexRMOp("VPMOVZXWQ", AVX, AVX2, AVX512F);
        public static final VexRMOp VPMOVZXDQ    = new VexRMOp("VPMOVZXDQ", AVX, AVX2, AVX512F);
        public static final VexRMOp VUCOMISS     = new VexRMOp("VUCOMISS", AVX, null, AVX512F);
        public static final VexRMOp VUCOMISD     = new VexRMOp("VUCOMISD", AVX, null, AVX512F);
        public static final VexRMOp VPBROADCASTB = new VexRMOp("VPBROADCASTB", AVX2, AVX2, AVX512BW);
        public static final VexRMOp VPBROADCASTW = new VexRMOp("VPBROADCASTW", AVX2, AVX2, AVX512BW);
        public static final VexRMOp VPBROADCASTD = new VexRMOp("VPBROADCASTD", AVX2, AVX2, AVX512F);
        public static final VexRMOp VPBROADCASTQ = new VexRMOp("VPBROADCASTQ", AVX2, AVX2, AVX512F);
        public static final VexRMOp VBROADCASTSS = new VexRMOp("VBROADCASTSS", AVX, AVX, AVX512F);
        public static final VexRMOp VBROADCASTSD = new VexRMOp("VBROADCASTSD", null, AVX, AVX512F);
        public static final VexRMOp VPMOVB2M     = new VexRMOp("VPMOVB2M", null, null, AVX512BW);
        public static final VexRMOp VPMOVMSKB    = new VexRMOp("VPMOVMSKB", AVX, AVX2, null);
        // @formatter:on

        protected VexRMOp(String name, CPUFeature vex128, CPUFeature vex256, CPUFeature evex) {
            super(name, vex128, vex256, evex);
        }

        public void emit(AMD64Assembler asm, AVXSize size, Register dst, Register src) {
            record(asm, size, dst, src);
        }

        public void emit(AMD64Assembler asm, AVXSize size, Register dst, AMD64Address src) {
            record(asm, size, dst, src);
        }
    }

    /** Moves between registers and memory; the store direction writes the register to memory. */
    public static class VexMoveOp extends VexRMOp {
        // @formatter:off
        public static final VexMoveOp VMOVD     = new VexMoveOp("VMOVD", AVX, null, AVX512F);
        public static final VexMoveOp VMOVQ     = new VexMoveOp("VMOVQ", AVX, null, AVX512F);
        public static final VexMoveOp VMOVSS    = new VexMoveOp("VMOVSS", AVX, null, AVX512F);
        public static final VexMoveOp VMOVSD    = new VexMoveOp("VMOVSD", AVX, null, AVX512F);
        public static final VexMoveOp VMOVUPS   = new VexMoveOp("VMOVUPS", AVX, AVX, AVX512F);
        public static final VexMoveOp VMOVUPD   = new VexMoveOp("VMOVUPD", AVX, AVX, AVX512F);
        public static final VexMoveOp VMOVAPS   = new VexMoveOp("VMOVAPS", AVX, AVX, AVX512F);
        public static final VexMoveOp VMOVAPD   = new VexMoveOp("VMOVAPD", AVX, AVX, AVX512F);
        public static final VexMoveOp VMOVDQU32 = new VexMoveOp("VMOVDQU32", AVX, AVX, AVX512F);
        public static final VexMoveOp VMOVDQA32 = new VexMoveOp("VMOVDQA32", AVX, AVX, AVX512F);
        // @formatter:on

        protected VexMoveOp(String name, CPUFeature vex128, CPUFeature vex256, CPUFeature evex) {
            super(name, vex128, vex256, evex);
        }

        public void emit(AMD64Assembler asm, AVXSize size, AMD64Address dst, Register src) {
            record(asm, size, dst, src);
        }
    }

    /** Result register, a register source and a register or memory source. */
    public static class VexRVMOp extends VexOp {
        // @formatter:off
        public static final VexRVMOp VPADDB          = new VexRVMOp("VPADDB", AVX, AVX2, AVX512BW);
        public static final VexRVMOp VPADDW          = new VexRVMOp("VPADDW", AVX, AVX2, AVX512BW);
        public static final VexRVMOp VPADDD          = new VexRVMOp("VPADDD", AVX, AVX2, AVX512F);
        public static final VexRVMOp VPADDQ          = new VexRVMOp("VPADDQ", AVX, AVX2, AVX512F);
        public static final VexRVMOp VADDPS          = new VexRVMOp("VADDPS", AVX, AVX, AVX512F);
        public static final VexRVMOp VADDPD          = new VexRVMOp("VADDPD", AVX, AVX, AVX512F);
        public static final VexRVMOp VPSUBB          = new VexRVMOp("VPSUBB", AVX, AVX2, AVX512BW);
        public static final VexRVMOp VPSUBW          = new VexRVMOp("VPSUBW", AVX, AVX2, AVX512BW);
        public static final VexRVMOp VPSUBD          = new VexRVMOp("VPSUBD", AVX, AVX2, AVX512F);
        public static final VexRVMOp VPSUBQ          = new VexRVMOp("VPSUBQ", AVX, AVX2, AVX512F);
        public static final VexRVMOp VSUBPS          = new VexRVMOp("VSUBPS", AVX, AVX, AVX512F);
        public static final VexRVMOp VSUBPD          = new VexRVMOp("VSUBPD", AVX, AVX, AVX512F);
        public static final VexRVMOp VADDSUBPS       = new VexRVMOp("VADDSUBPS", AVX, AVX, null);
        public static final VexRVMOp VADDSUBPD       = new VexRVMOp("VADDSUBPD", AVX, AVX, null);
        public static final VexRVMOp VPMULLW         = new VexRVMOp("VPMULLW", AVX, AVX2, AVX512BW);
        public static final VexRVMOp VPMULLD         = new VexRVMOp("VPMULLD", AVX, AVX2, AVX512F);
        public static final VexRVMOp VPMULLQ         = new VexRVMOp("VPMULLQ", null, null, AVX512DQ);
        public static final VexRVMOp VPMULHW         = new VexRVMOp("VPMULHW", AVX, AVX2, AVX512BW);
        public static final VexRVMOp VPMULHUW        = new VexRVMOp("VPMULHUW", AVX, AVX2, AVX512BW);
        public static final VexRVMOp VMULPS          = new VexRVMOp("VMULPS", AVX, AVX, AVX512F);
        public static final VexRVMOp VMULPD          = new VexRVMOp("VMULPD", AVX, AVX, AVX512F);
        public static final VexRVMOp VDIVPS          = new VexRVMOp("VDIVPS", AVX, AVX, AVX512F);
        public static final VexRVMOp VDIVPD          = new VexRVMOp("VDIVPD", AVX, AVX, AVX512F);
        public static final VexRVMOp VPAND           = new VexRVMOp("VPAND", AVX, AVX2, AVX512F);
        public static final VexRVMOp VANDPS          = new VexRVMOp("VANDPS", AVX, AVX, AVX512DQ);
        public static final VexRVMOp VANDPD          = new VexRVMOp("VANDPD", AVX, AVX, AVX512DQ);
        public static final VexRVMOp VPOR            = new VexRVMOp("VPOR", AVX, AVX2, AVX512F);
        public static final VexRVMOp VORPS           = new VexRVMOp("VORPS", AVX, AVX, AVX512DQ);
        public static final VexRVMOp VORPD           = new VexRVMOp("VORPD", AVX, AVX, AVX512DQ);
        public static final VexRVMOp VPXOR           = new VexRVMOp("VPXOR", AVX, AVX2, AVX512F);
        public static final VexRVMOp VXORPS          = new VexRVMOp("VXORPS", AVX, AVX, AVX512DQ);
        public static final VexRVMOp VXORPD          = new VexRVMOp("VXORPD", AVX, AVX, AVX512DQ);
        public static final VexRVMOp VPCMPEQB        = new VexRVMOp("VPCMPEQB", AVX, AVX2, null);
        public static final VexRVMOp VPCMPEQW        = new VexRVMOp("VPCMPEQW", AVX, AVX2, null);
        public static final VexRVMOp VPCMPEQD        = new VexRVMOp("VPCMPEQD", AVX, AVX2, null);
        public static final VexRVMOp VPCMPEQQ        = new VexRVMOp("VPCMPEQQ", AVX, AVX2, null);
        public static final VexRVMOp VPCMPGTB        = new VexRVMOp("VPCMPGTB", AVX, AVX2, null);
        public static final VexRVMOp VPCMPGTW        = new VexRVMOp("VPCMPGTW", AVX, AVX2, null);
        public static final VexRVMOp VPCMPGTD        = new VexRVMOp("VPCMPGTD", AVX, AVX2, null);
        public static final VexRVMOp VPCMPGTQ        = new VexRVMOp("VPCMPGTQ", AVX, AVX2, null);
        public static final VexRVMOp VPCMPEQB_AVX512 = new VexRVMOp("VPCMPEQB_AVX512", null, null, AVX512BW);
        public static final VexRVMOp VPCMPEQW_AVX512 = new VexRVMOp("VPCMPEQW_AVX512", null, null, AVX512BW);
        public static final VexRVMOp VPCMPEQD_AVX512 = new VexRVMOp("VPCMPEQD_AVX512", null, null, AVX512F);
        public static final VexRVMOp VPCMPEQQ_AVX512 = new VexRVMOp("VPCMPEQQ_AVX512", null, null, AVX512F);
        public static final VexRVMOp VPCMPGTB_AVX512 = new VexRVMOp("VPCMPGTB_AVX512", null, null, AVX512BW);
        public static final VexRVMOp VPCMPGTW_AVX512 = new VexRVMOp("VPCMPGTW_AVX512", null, null, AVX512BW);
        public static final VexRVMOp VPCMPGTD_AVX512 = new VexRVMOp("VPCMPGTD_AVX512", null, null, AVX512F);
        public static final VexRVMOp VPCMPGTQ_AVX512 = new VexRVMOp("VPCMPGTQ_AVX512", null, null, AVX512F);
        public static final VexRVMOp VPERMW          = new VexRVMOp("VPERMW", null, null, AVX512BW);
        public static final VexRVMOp VPBLENDMB       = new VexRVMOp("VPBLENDMB", null, null, AVX512BW);
        public static final VexRVMOp VPBLENDMW       = new VexRVMOp("VPBLENDMW", null, null, AVX512BW);
        public static final VexRVMOp VPBLENDMD       = new VexRVMOp("VPBLENDMD", null, null, AVX512F);
        public static final VexRVMOp VPBLENDMQ       = new VexRVMOp("VPBLENDMQ", null, null, AVX512F);
        public static final VexRVMOp VBLENDMPS       = new VexRVMOp("VBLENDMPS", null, null, AVX512F);
        public static final VexRVMOp VBLENDMPD       = new VexRVMOp("VBLENDMPD", null, null, AVX512F);
        public static final VexRVMOp VCVTSD2SS       = new VexRVMOp("VCVTSD2SS", AVX, null, AVX512F);
        public static final VexRVMOp VCVTSS2SD       = new VexRVMOp("VCVTSS2SD", AVX, null, AVX512F);
        public static final VexRVMOp VCVTSI2SD       = new VexRVMOp("VCVTSI2SD", AVX, null, AVX512F);
        public static final VexRVMOp VCVTSI2SS       = new VexRVMOp("VCVTSI2SS", AVX, null, AVX512F);
        public static final VexRVMOp VCVTSQ2SD       = new VexRVMOp("VCVTSQ2SD", AVX, null, AVX512F);
        public static final VexRVMOp VCVTSQ2SS       = new VexRVMOp("VCVTSQ2SS", AVX, null, AVX512F);
        // @formatter:on

        protected VexRVMOp(String name, CPUFeature vex128, CPUFeature vex256, CPUFeature evex) {
            super(name, vex128, vex256, evex);
        }

        public void emit(AMD64Assembler asm, AVXSize size, Register dst, Register src1, Register src2) {
            record(asm, size, dst, src1, src2);
        }

        public void emit(AMD64Assembler asm, AVXSize size, Register dst, Register src1, AMD64Address src2) {
            record(asm, size, dst, src1, src2);
        }
    }

    /** Shifts by the count in the low qword of a register, or by an immediate. */
    public static class VexShiftOp extends VexRVMOp {
        // @formatter:off
        public static final VexShiftOp VPSLLW = new VexShiftOp("VPSLLW", AVX, AVX2, AVX512BW);
        public static final VexShiftOp VPSLLD = new VexShiftOp("VPSLLD", AVX, AVX2, AVX512F);
        public static final VexShiftOp VPSLLQ = new VexShiftOp("VPSLLQ", AVX, AVX2, AVX512F);
        public static final VexShiftOp VPSRAW = new VexShiftOp("VPSRAW", AVX, AVX2, AVX512BW);
        public static final VexShiftOp VPSRAD = new VexShiftOp("VPSRAD", AVX, AVX2, AVX512F);
        public static final VexShiftOp VPSRAQ = new VexShiftOp("VPSRAQ", null, null, AVX512F);
        public static final VexShiftOp VPSRLW = new VexShiftOp("VPSRLW", AVX, AVX2, AVX512BW);
        public static final VexShiftOp VPSRLD = new VexShiftOp("VPSRLD", AVX, AVX2, AVX512F);
        public static final VexShiftOp VPSRLQ = new VexShiftOp("VPSRLQ", AVX, AVX2, AVX512F);
        // @formatter:on

        protected VexShiftOp(String name, CPUFeature vex128, CPUFeature vex256, CPUFeature evex) {
            super(name, vex128, vex256, evex);
        }

        public void emit(AMD64Assembler asm, AVXSize size, Register dst, Register src, int imm8) {
            record(asm, size, dst, src, imm8);
        }
    }

    /** Result register, a register or memory source and an 8-bit immediate. */
    public static class VexRMIOp extends VexOp {
        public static final VexRMIOp VPSHUFLW = new VexRMIOp("VPSHUFLW", AVX, AVX2, AVX512BW);
        public static final VexRMIOp VPSHUFHW = new VexRMIOp("VPSHUFHW", AVX, AVX2, AVX512BW);
        public static final VexRMIOp VPSHUFD = new VexRMIOp("VPSHUFD", AVX, AVX2, AVX512F);
        public static final VexRMIOp VPERMQ = new VexRMIOp("VPERMQ", null, AVX2, AVX512F);

        protected VexRMIOp(String name, CPUFeature vex128, CPUFeature vex256, CPUFeature evex) {
            super(name, vex128, vex256, evex);
        }

        public void emit(AMD64Assembler asm, AVXSize size, Register dst, Register src, int imm8) {
            record(asm, size, dst, src, imm8);
        }
    }

    /** Result register, a register source, a register or memory source and an 8-bit immediate. */
    public static class VexRVMIOp extends VexOp {
        public static final VexRVMIOp VPTERNLOGD = new VexRVMIOp("VPTERNLOGD", null, null, AVX512F);
        public static final VexRVMIOp VPCMPUB = new VexRVMIOp("VPCMPUB", null, null, AVX512BW);
        public static final VexRVMIOp VPCMPUW = new VexRVMIOp("VPCMPUW", null, null, AVX512BW);
        public static final VexRVMIOp VPCMPUD = new VexRVMIOp("VPCMPUD", null, null, AVX512F);
        public static final VexRVMIOp VPCMPUQ = new VexRVMIOp("VPCMPUQ", null, null, AVX512F);

        protected VexRVMIOp(String name, CPUFeature vex128, CPUFeature vex256, CPUFeature evex) {
            super(name, vex128, vex256, evex);
        }

        public void emit(AMD64Assembler asm, AVXSize size, Register dst, Register src1, Register src2, int imm8) {
            record(asm, size, dst, src1, src2, imm8);
        }

        public void emit(AMD64Assembler asm, AVXSize size, Register dst, Register src1, AMD64Address src2, int imm8) {
            record(asm, size, dst, src1, src2, imm8);
        }
    }

    /** A register or memory destination, a register source, under an opmask with zeroing (z) or merging. */
    public static class VexMROp extends VexOp {
        public static final VexMROp VPCOMPRESSD = new VexMROp("VPCOMPRESSD", null, null, AVX512F);

        protected VexMROp(String name, CPUFeature vex128, CPUFeature vex256, CPUFeature evex) {
            super(name, vex128, vex256, evex);
        }

        public void emit(AMD64Assembler asm, AVXSize size, Register dst, Register src, Register mask, int z, int b) {
            // The b argument is ignored in this stub, while Graal encodes it as the EVEX b bit
            // next to the z bit.
            record(asm, size, operand(dst, size) + "{" + mask + "}" + (z == 1 ? "{z}" : ""), src);
        }

        public void emit(AMD64Assembler asm, AVXSize size, AMD64Address dst, Register src, Register mask, int z, int b) {
            record(asm, size, dst + "{" + mask + "}" + (z == 1 ? "{z}" : ""), src);
        }
    }

    /** Variable blends: result, two sources and the mask register whose lane sign bits pick the second source. */
    public static class VexRVMROp extends VexOp {
        public static final VexRVMROp VPBLENDVB = new VexRVMROp("VPBLENDVB", AVX, AVX2, null);
        public static final VexRVMROp VBLENDVPS = new VexRVMROp("VBLENDVPS", AVX, AVX, null);
        public static final VexRVMROp VBLENDVPD = new VexRVMROp("VBLENDVPD", AVX, AVX, null);

        protected VexRVMROp(String name, CPUFeature vex128, CPUFeature vex256, CPUFeature evex) {
            super(name, vex128, vex256, evex);
        }

        public void emit(AMD64Assembler asm, AVXSize size, Register dst, Register mask, Register src1, Register src2) {
            record(asm, size, dst, src1, src2, mask);
        }
    }

    /** Floating point compares with a predicate; the AVX-512 forms write an opmask register. */
    public static class VexFloatCompareOp extends VexOp {
        public static final VexFloatCompareOp VCMPPS = new VexFloatCompareOp("VCMPPS", AVX, AVX, null);
        public static final VexFloatCompareOp VCMPPD = new VexFloatCompareOp("VCMPPD", AVX, AVX, null);
        public static final VexFloatCompareOp VCMPSS = new VexFloatCompareOp("VCMPSS", AVX, null, null);
        public static final VexFloatCompareOp VCMPSD = new VexFloatCompareOp("VCMPSD", AVX, null, null);
        public static final VexFloatCompareOp VCMPPS_AVX512 = new VexFloatCompareOp("VCMPPS_AVX512", null, null, AVX512F);
        public static final VexFloatCompareOp VCMPPD_AVX512 = new VexFloatCompareOp("VCMPPD_AVX512", null, null, AVX512F);

        /** The compare predicates: ordered (O) or unordered (U) true, quiet (Q) or signalling (S). */
        public enum Predicate {
            /**
             * Only thirteen of the 32 VEX compare predicates appear here, and they carry no imm8
             * values, while Graal's enum lists all 32, each with its imm8 encoding.
             */
            EQ_OQ,
            LT_OQ,
            LE_OQ,
            NEQ_UQ,
            NLT_UQ,
            NLE_UQ,
            EQ_UQ,
            NGE_UQ,
            NGT_UQ,
            NEQ_OQ,
            GE_OQ,
            GT_OQ,
            TRUE_UQ;

            /** The predicate that is true where the condition holds, and for NaN operands when unorderedIsTrue. */
            public static Predicate getPredicate(Condition condition, boolean unorderedIsTrue) {
                switch (condition) {
                    case EQ:
                        return unorderedIsTrue ? EQ_UQ : EQ_OQ;
                    case NE:
                        return unorderedIsTrue ? NEQ_UQ : NEQ_OQ;
                    case LT:
                        return unorderedIsTrue ? NGE_UQ : LT_OQ;
                    case LE:
                        return unorderedIsTrue ? NGT_UQ : LE_OQ;
                    case GT:
                        return unorderedIsTrue ? NLE_UQ : GT_OQ;
                    case GE:
                        return unorderedIsTrue ? NLT_UQ : GE_OQ;
                    default:
                        throw new IllegalArgumentException("no float compare predicate for " + condition);
                }
            }
        }

        protected VexFloatCompareOp(String name, CPUFeature vex128, CPUFeature vex256, CPUFeature evex) {
            super(name, vex128, vex256, evex);
        }

        public void emit(AMD64Assembler asm, AVXSize size, Register dst, Register src1, Register src2, Predicate p) {
            record(asm, size, dst, src1, src2, p);
        }
    }

    /** AVX2 gathers: the write mask register has a lane of the destination for each gathered element. */
    public static class VexGatherOp extends VexOp {
        public static final VexGatherOp VPGATHERDD = new VexGatherOp("VPGATHERDD");
        public static final VexGatherOp VPGATHERDQ = new VexGatherOp("VPGATHERDQ");
        public static final VexGatherOp VPGATHERQD = new VexGatherOp("VPGATHERQD");
        public static final VexGatherOp VPGATHERQQ = new VexGatherOp("VPGATHERQQ");
        public static final VexGatherOp VGATHERDPS = new VexGatherOp("VGATHERDPS");
        public static final VexGatherOp VGATHERDPD = new VexGatherOp("VGATHERDPD");
        public static final VexGatherOp VGATHERQPS = new VexGatherOp("VGATHERQPS");
        public static final VexGatherOp VGATHERQPD = new VexGatherOp("VGATHERQPD");

        protected VexGatherOp(String name) {
            super(name, AVX2, AVX2, null);
        }

        public void emit(AMD64Assembler asm, AVXSize size, Register dst, Register base, Register index, AVXSize indexSize, Register mask) {
            record(asm, size, dst, "[" + base + "+" + operand(index, indexSize) + "]", mask);
        }
    }

    /** AVX-512 gathers under an opmask register. */
    public static class EvexGatherOp extends VexOp {
        public static final EvexGatherOp VPGATHERDD = new EvexGatherOp("VPGATHERDD");
        public static final EvexGatherOp VPGATHERDQ = new EvexGatherOp("VPGATHERDQ");
        public static final EvexGatherOp VPGATHERQD = new EvexGatherOp("VPGATHERQD");
        public static final EvexGatherOp VPGATHERQQ = new EvexGatherOp("VPGATHERQQ");
        public static final EvexGatherOp VGATHERDPS = new EvexGatherOp("VGATHERDPS");
        public static final EvexGatherOp VGATHERDPD = new EvexGatherOp("VGATHERDPD");
        public static final EvexGatherOp VGATHERQPS = new EvexGatherOp("VGATHERQPS");
        public static final EvexGatherOp VGATHERQPD = new EvexGatherOp("VGATHERQPD");

        protected EvexGatherOp(String name) {
            super(name, null, null, AVX512F);
        }

        public void emit(AMD64Assembler asm, AVXSize size, Register dst, Register base, Register index, AVXSize indexSize, Register mask) {
            record(asm, size, operand(dst, size) + "{" + mask + "}", "[" + base + "+" + operand(index, indexSize) + "]");
        }
    }

    /** The VEX-encoded AES rounds over XMM registers. */
    public static class VexAESOp extends VexOp {
        public static final VexAESOp VAESENC = new VexAESOp("VAESENC");
        public static final VexAESOp VAESENCLAST = new VexAESOp("VAESENCLAST");
        public static final VexAESOp VAESDEC = new VexAESOp("VAESDEC");
        public static final VexAESOp VAESDECLAST = new VexAESOp("VAESDECLAST");

        protected VexAESOp(String name) {
            super(name, AVX, AVX, null);
        }

        public void emit(AMD64Assembler asm, Register dst, Register src1, Register src2) {
            record(asm, AVXSize.XMM, dst, src1, src2);
        }
    }

    /** General-purpose instructions with one register or memory operand. */
    public static class AMD64MOp {
        public static final AMD64MOp NEG = new AMD64MOp("NEG");

        private final String name;

        protected AMD64MOp(String name) {
            this.name = name;
        }

        public void emit(AMD64Assembler asm, OperandSize size, Register dst) {
            // The size argument is ignored in this stub, while Graal uses it to choose the
            // operand-size prefix or REX.W bit of the encoding.
            asm.record(toString(), dst);
        }

        @Override
        public String toString() {
            return name.toLowerCase();
        }
    }
}

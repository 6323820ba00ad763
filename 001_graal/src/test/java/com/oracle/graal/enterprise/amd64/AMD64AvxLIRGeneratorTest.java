/*
 * Applies the same emit-and-compare pattern to the AMD64 AVX generator, but each emission takes a
 * CPU feature set. The same operations can then be checked against the instruction choices for
 * AVX, AVX2 and AVX-512. Every call to emit builds a new target, generator, LIR result and
 * assembler. A GraalError raised during emission or code generation reaches the caller, which is
 * how the shift test checks a missing instruction.
 */
package com.oracle.graal.enterprise.amd64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;

import org.graalvm.compiler.asm.amd64.AMD64MacroAssembler;
import org.graalvm.compiler.core.common.LIRKind;
import org.graalvm.compiler.core.common.calc.CanonicalCondition;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.lir.ConstantValue;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;
import org.graalvm.compiler.lir.gen.LIRGenerationResult;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.vectorlir.ArithmeticLIRTool;
import com.oracle.graal.enterprise.vectorplugins.VectorConstant;

import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.amd64.AMD64.CPUFeature;
import jdk.vm.ci.amd64.AMD64Kind;
import jdk.vm.ci.code.TargetDescription;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.Value;

/** Emits through the AVX LIR generator and reads the instructions the assembler recorded. */
public class AMD64AvxLIRGeneratorTest {
    /**
     * The sets are cumulative: AVX2 adds AVX2 to the AVX set, and the AVX-512 set adds F, VL, BW
     * and DQ on top of that.
     */
    private static final EnumSet<CPUFeature> AVX = EnumSet.of(CPUFeature.SSE, CPUFeature.SSE2, CPUFeature.AVX);
    private static final EnumSet<CPUFeature> AVX2 = EnumSet.of(CPUFeature.SSE, CPUFeature.SSE2, CPUFeature.AVX, CPUFeature.AVX2);
    private static final EnumSet<CPUFeature> AVX512 = EnumSet.of(CPUFeature.SSE, CPUFeature.SSE2, CPUFeature.AVX, CPUFeature.AVX2, CPUFeature.AVX512F, CPUFeature.AVX512VL,
                    CPUFeature.AVX512BW, CPUFeature.AVX512DQ);

    /** Runs the emission on a generator for a CPU with the features, then gives the recorded instructions. */
    private static List<String> emit(EnumSet<CPUFeature> features, Consumer<AMD64AvxLIRGenerator> emission) {
        // The target parameters match the AArch64 test: multiprocessor, 16-byte stack alignment, a
        // 4096 implicit null check limit and inlined objects.
        TargetDescription target = new TargetDescription(new AMD64(features, EnumSet.noneOf(AMD64.Flag.class)), true, 16, 4096, true);
        LIRGenerationResult res = new LIRGenerationResult(target);
        emission.accept(new AMD64AvxLIRGenerator(null, null, res));
        AMD64MacroAssembler masm = new AMD64MacroAssembler(target);
        new CompilationResultBuilder(masm).emit(res.getLIR());
        return masm.getInstructions();
    }

    private static Value var(AMD64AvxLIRGenerator gen, AMD64Kind kind) {
        return gen.newVariable(LIRKind.value(kind));
    }

    private static ArithmeticLIRTool tool(AMD64AvxLIRGenerator gen) {
        return (ArithmeticLIRTool) gen.getArithmetic();
    }

    @Test
    public void vectorAddAndCompareRecordAvx2AndAvx512Instructions() {
        // With AVX2, an eight-int add and an equality compare use VEX ymm forms, and the compare
        // writes its lane mask straight into ymm3.
        assertEquals(List.of("vpaddd ymm0, ymm1, ymm2", "vpcmpeqd ymm3, ymm1, ymm2"), emit(AVX2, gen -> {
            Value a = var(gen, AMD64Kind.V256_DWORD);
            Value b = var(gen, AMD64Kind.V256_DWORD);
            tool(gen).emitAdd(a, b, false);
            tool(gen).emitCompareSelect(CanonicalCondition.EQ, a, b, false);
        }));
        // A ZMM compare goes to an opmask register, which is then expanded into a vector mask.
        assertEquals(List.of("vpaddd zmm0, zmm1, zmm2", "vpcmpeqd k1, zmm1, zmm2", "vpbroadcastd zmm3{k1}{z}, #-1"), emit(AVX512, gen -> {
            Value a = var(gen, AMD64Kind.V512_DWORD);
            Value b = var(gen, AMD64Kind.V512_DWORD);
            tool(gen).emitAdd(a, b, false);
            // The zero-masked broadcast of -1 under k1 sets every lane that compared equal to all
            // ones and clears the other lanes.
            tool(gen).emitCompareSelect(CanonicalCondition.EQ, a, b, false);
        }));
    }

    @Test
    public void vectorConstantsAndKindsFollowTheCpuFeatures() {
        VectorConstant allOnes = VectorConstant.broadcast(JavaConstant.forInt(-1), 8);
        VectorConstant ramp = new VectorConstant(new JavaConstant[]{JavaConstant.forInt(0), JavaConstant.forInt(1), JavaConstant.forInt(2), JavaConstant.forInt(3)});
        // Eight 32-bit lanes make 256 bits, so the vector kind is V256_DWORD.
        LIRKind kind = new AMD64HotSpotKindTool().createVectorKind(8, LIRKind.value(AMD64Kind.DWORD));
        assertEquals(AMD64Kind.V256_DWORD, kind.getPlatformKind());
        // With AVX2, all ones need no memory load, since vpcmpeqd of a register with itself sets
        // every bit. The ramp 0 to 3 differs per lane, so it is loaded RIP-relative from data0.
        assertEquals(List.of("vpcmpeqd ymm0, ymm0, ymm0", "vmovdqa32 xmm1, [rip+data0]"), emit(AVX2, gen -> {
            gen.emitConstant(kind, allOnes);
            gen.emitConstant(LIRKind.value(AMD64Kind.V128_DWORD), ramp);
        }));
        // With AVX-512, vpternlogd with immediate 255 sets every bit no matter what the inputs
        // hold.
        assertEquals(List.of("vpternlogd ymm0, ymm0, ymm0, 255"), emit(AVX512, gen -> gen.emitConstant(kind, allOnes)));
        // With AVX2 an integer is broadcast directly; without, by a byte shuffle and a copy into the high lane.
        assertEquals(List.of("vmovd xmm0, rax", "vpbroadcastd ymm1, xmm0"), emit(AVX2, gen -> tool(gen).emitBroadcast(kind, var(gen, AMD64Kind.DWORD))));
        assertEquals(List.of("vmovd xmm0, rax", "vpshufb xmm1, xmm0, [rip+data0]", "vinserti128 ymm2, ymm1, ymm1, 1"),
                        emit(AVX, gen -> tool(gen).emitBroadcast(kind, var(gen, AMD64Kind.DWORD))));
    }

    @Test
    public void longArithmeticShiftIsEmittedOnlyWithAvx512() {
        Consumer<AMD64AvxLIRGenerator> shift = gen -> tool(gen).emitShr(var(gen, AMD64Kind.V256_QWORD), new ConstantValue(LIRKind.value(AMD64Kind.DWORD), JavaConstant.forInt(3)));
        // With AVX-512 and VL, the four-long arithmetic shift right by the constant 3 is one ymm
        // vpsraq. With AVX2, the same emission throws GraalError instead of falling back to other
        // instructions.
        assertEquals(List.of("vpsraq ymm0, ymm1, 3"), emit(AVX512, shift));
        // AVX2 has no VPSRAQ.
        assertThrows(GraalError.class, () -> emit(AVX2, shift));
    }

    @Test
    public void gatherWriteMaskCoversEveryResultLane() {
        // Four int indices gather four longs: the all-ones write mask must fill the YMM result.
        for (EnumSet<CPUFeature> features : List.of(AVX2, AVX512)) {
            // Four 32-bit indices in an xmm register gather four 64-bit lanes from the base in
            // rax, so the write mask must cover the full 256-bit result.
            List<String> code = emit(features, gen -> tool(gen).emitGather(LIRKind.value(AMD64Kind.V256_QWORD), var(gen, AMD64Kind.QWORD), var(gen, AMD64Kind.V128_DWORD)));
            // The identity comparison with AVX2 works because the list holds the same set objects.
            // Each feature set builds its all-ones mask with the same idiom it uses for constants,
            // and vpgatherdq then takes that mask as its third operand.
            assertEquals(features == AVX2 ? "vpcmpeqd ymm0, ymm0, ymm0" : "vpternlogd ymm0, ymm0, ymm0, 255", code.get(0));
            assertEquals("vpgatherdq ymm1, [rax+xmm2], ymm0", code.get(1));
        }
    }
}

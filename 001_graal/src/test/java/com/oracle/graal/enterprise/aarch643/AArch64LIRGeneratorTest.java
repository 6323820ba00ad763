/*
 * Builds an AArch64LIRGenerator for a target with only FP and ASIMD enabled. Each test emits
 * vector operations through the generator's arithmetic tool. The LIR is then run through a
 * CompilationResultBuilder, and the assembler's recorded instruction text is compared in order.
 * Each emit call creates its own target, LIR result and assembler, so no state carries over
 * between emissions.
 */
package com.oracle.graal.enterprise.aarch643;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;

import org.graalvm.compiler.asm.aarch64.AArch64MacroAssembler;
import org.graalvm.compiler.core.common.LIRKind;
import org.graalvm.compiler.core.common.calc.CanonicalCondition;
import org.graalvm.compiler.hotspot.aarch64.AArch64HotSpotMoveFactory;
import org.graalvm.compiler.lir.ConstantValue;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;
import org.graalvm.compiler.lir.gen.LIRGenerationResult;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.simd.LIRArithmeticWrapper;
import com.oracle.graal.enterprise.simd.MoveFactoryWrapper;
import com.oracle.graal.enterprise.vectorlir.ArithmeticLIRTool;
import com.oracle.graal.enterprise.vectorplugins.VectorConstant;

import jdk.vm.ci.aarch64.AArch64;
import jdk.vm.ci.aarch64.AArch64Kind;
import jdk.vm.ci.code.TargetDescription;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.Value;

/** Emits through the ASIMD LIR generator the AArch64 backend creates, and reads the recorded instructions. */
public class AArch64LIRGeneratorTest {

    /** Runs the emission on the generator the backend builds, then gives the recorded instructions. */
    private static List<String> emit(Consumer<AArch64LIRGenerator> emission) {
        // The JVMCI target is multiprocessor, with 16-byte stack alignment, an implicit null check
        // limit of 4096 and inlined objects. Only the FP and ASIMD features are set.
        TargetDescription target = new TargetDescription(new AArch64(EnumSet.of(AArch64.CPUFeature.FP, AArch64.CPUFeature.ASIMD), EnumSet.noneOf(AArch64.Flag.class)), true, 16, 4096, true);
        LIRGenerationResult res = new LIRGenerationResult(target);
        // Only the kind tool, the wrapped arithmetic, the wrapped move factory and res are real
        // objects here. Everything the lambda emits is appended to res's LIR.
        emission.accept(new AArch64LIRGenerator(new AArch64KindTool(), new LIRArithmeticWrapper(null), new MoveFactoryWrapper(new AArch64HotSpotMoveFactory()), null, null, res));
        AArch64MacroAssembler masm = new AArch64MacroAssembler(target);
        // Code is generated only after the lambda returns, so the list covers the whole emitted
        // sequence.
        new CompilationResultBuilder(masm).emit(res.getLIR());
        return masm.getInstructions();
    }

    private static Value var(AArch64LIRGenerator gen, AArch64Kind kind) {
        return gen.newVariable(LIRKind.value(kind));
    }

    private static ArithmeticLIRTool tool(AArch64LIRGenerator gen) {
        return (ArithmeticLIRTool) gen.getArithmetic();
    }

    private static ConstantValue intConstant(int value) {
        // This wraps an int in a 32-bit DWORD constant, used below as the scalar to broadcast.
        return new ConstantValue(LIRKind.value(AArch64Kind.DWORD), JavaConstant.forInt(value));
    }

    @Test
    public void vectorAddCompareAndSliceRecordAsimdInstructions() {
        // Slicing two lanes from lane 2 becomes ext by 8 bytes, since 2 lanes of 4 bytes each make
        // 8. Slicing one lane from lane 3 becomes umov into a general register. The LT compare of
        // a and b appears as cmgt with the operands swapped, testing b > a.
        assertEquals(List.of("add v0.4s, v1.4s, v2.4s", "cmgt v3.4s, v2.4s, v1.4s", "ext v4.16b, v1.16b, v1.16b, #8", "umov w0, v1.s[3]"), emit(gen -> {
            Value a = var(gen, AArch64Kind.V128_DWORD);
            Value b = var(gen, AArch64Kind.V128_DWORD);
            tool(gen).emitAdd(a, b, false);
            tool(gen).emitCompareSelect(CanonicalCondition.LT, a, b, false);
            tool(gen).emitSlice(2, 2, a);
            tool(gen).emitSlice(3, 1, a);
        }));
    }

    @Test
    public void concatPutsTheFirstOperandInTheLowHalf() {
        // The two 64-bit halves become the two doubleword lanes of zip1. The first operand fills
        // lane 0, the low half.
        assertEquals(List.of("zip1 v0.2d, v1.2d, v2.2d"), emit(gen -> {
            Value first = var(gen, AArch64Kind.V64_DWORD);
            Value second = var(gen, AArch64Kind.V64_DWORD);
            tool(gen).emitConcat(LIRKind.value(AArch64Kind.V128_DWORD), first, second);
        }));
    }

    @Test
    public void blendTakesTheSecondOperandWhereTheMaskIsAllOnes() {
        // The mask v3 selects bits of the second operand v2 where set, else of the first v1.
        assertEquals(List.of("mov v0.16b, v3.16b", "bsl v0.16b, v2.16b, v1.16b"), emit(gen -> {
            Value first = var(gen, AArch64Kind.V128_DWORD);
            Value second = var(gen, AArch64Kind.V128_DWORD);
            // The mask is the third variable, v3. It is copied into the result register first,
            // because bsl uses its destination as the selector and overwrites it.
            tool(gen).emitBlend(first, second, var(gen, AArch64Kind.V128_DWORD));
        }));
    }

    @Test
    public void constantsUseTheCheapestEncodableForm() {
        // Four 32-bit lanes make 128 bits, so the vector kind is V128_DWORD.
        LIRKind kind = new AArch64KindTool().createVectorKind(4, LIRKind.value(AArch64Kind.DWORD));
        assertEquals(AArch64Kind.V128_DWORD, kind.getPlatformKind());
        JavaConstant[] ramp = {JavaConstant.forInt(1), JavaConstant.forInt(2), JavaConstant.forInt(3), JavaConstant.forInt(4)};
        assertEquals(List.of("movi v0.4s, #768", "mov w0, #769", "dup v1.4s, w0", "mvni v2.4s, #0", "movi v3.4s, #7", "adrp x8, data0", "add x8, x8, :lo12:data0", "ldr q4, [x8]"), emit(gen -> {
            // A broadcast constant with one non-zero byte per lane is a move-immediate; others go through a register.
            tool(gen).emitBroadcast(kind, intConstant(0x300));
            // 0x300 is 768, which has only its second byte non-zero, so it fits a single movi.
            // 0x301 is 769, which has two non-zero bytes, so it is moved into w0 and then
            // duplicated with dup.
            tool(gen).emitBroadcast(kind, intConstant(0x301));
            // All ones become mvni of 0 and a broadcast 7 becomes movi. The ramp 1, 2, 3, 4 has
            // differing lanes, so it is loaded from data0 through adrp, add and a 128-bit ldr.
            gen.emitConstant(kind, VectorConstant.broadcast(JavaConstant.forInt(-1), 4));
            gen.emitConstant(kind, VectorConstant.broadcast(JavaConstant.forInt(7), 4));
            gen.emitConstant(kind, new VectorConstant(ramp));
        }));
    }
}

/*
 * Emits AArch64 vector LIR for the ArithmeticLIRTool operations, on top of the scalar
 * AArch64ArithmeticLIRGenerator. Each operation makes a new result variable through getLIRGen(),
 * appends one instruction from AArch64VectorOps or AArch64VectorCompareOp, and returns the
 * variable, with operands passed as allocatable values. Result kinds come either from the caller
 * or from ASIMDKind, given the element kind and lane count.
 */
package com.oracle.graal.enterprise.simd;

import com.oracle.graal.enterprise.vectorlir.ArithmeticLIRTool;
import com.oracle.graal.enterprise.vectorplugins.VectorConstant;

import jdk.vm.ci.aarch64.AArch64Kind;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.Value;

import org.graalvm.compiler.asm.aarch64.AArch64ASIMDAssembler.ElementSize;
import org.graalvm.compiler.asm.aarch64.AArch64ASIMDMacroAssembler;
import org.graalvm.compiler.asm.aarch64.ASIMDKind;
import org.graalvm.compiler.core.aarch64.AArch64ArithmeticLIRGenerator;
import org.graalvm.compiler.core.common.LIRKind;
import org.graalvm.compiler.core.common.calc.CanonicalCondition;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.lir.LIRValueUtil;
import org.graalvm.compiler.lir.Variable;
import org.graalvm.compiler.lir.aarch64.AArch64VectorCompareOp;

/**
 * The Advanced SIMD ArithmeticLIRTool of AArch64, the twin of AMD64VectorGenerator: broadcasts,
 * scalar moves, slices and concatenations through the AArch64VectorOps instructions, and lane-wise
 * compares, movemasks and blends. Gathers have no ASIMD form here.
 */
public class LIRArithmeticWrapper extends AArch64ArithmeticLIRGenerator implements ArithmeticLIRTool {

    public LIRArithmeticWrapper(AllocatableValue nullRegisterValue) {
        // The null register value goes unchanged to the scalar generator.
        super(nullRegisterValue);
    }

    /** Whether every lane of the vector kind can be set to the constant by one move-immediate. */
    private static boolean isMoveImmediate(AArch64Kind scalar, JavaConstant constant) {
        // Float and double constants are tested by their value; other kinds are tested by element
        // size and the constant's long bits.
        switch (scalar) {
            case SINGLE:
                return AArch64ASIMDMacroAssembler.isMoveImmediate(constant.asFloat());
            case DOUBLE:
                return AArch64ASIMDMacroAssembler.isMoveImmediate(constant.asDouble());
            default:
                return AArch64ASIMDMacroAssembler.isMoveImmediate(ElementSize.fromKind(scalar), constant.asLong());
        }
    }

    /** Broadcast: every lane of the result gets the scalar value. */
    @Override
    public Value emitBroadcast(LIRKind resultKind, Value value) {
        Variable result = getLIRGen().newVariable(resultKind);
        AArch64Kind scalar = ((AArch64Kind) resultKind.getPlatformKind()).getScalar();
        JavaConstant constant = LIRValueUtil.asJavaConstant(value);
        // A constant that fits a move-immediate is filled without first being placed in a
        // register; any other value must be allocatable.
        if (constant != null && isMoveImmediate(scalar, constant)) {
            getLIRGen().append(new AArch64VectorOps.ConstantVectorFill(result, constant));
        } else {
            getLIRGen().append(new AArch64VectorOps.VectorFill(result, asAllocatable(value)));
        }
        return result;
    }

    /** The scalar value in the low lane of a vector of the result kind. */
    @Override
    public Value emitScalarToVector(LIRKind resultKind, Value value) {
        Variable result = getLIRGen().newVariable(resultKind);
        getLIRGen().append(new AArch64VectorOps.ScalarMove(result, asAllocatable(value)));
        return result;
    }

    /** Slice: the width lanes of the input from lane start on. */
    @Override
    public Value emitSlice(int start, int width, Value input) {
        AArch64Kind inputKind = (AArch64Kind) input.getPlatformKind();
        assert 0 <= start && start + width <= inputKind.getVectorLength() : "vector cut out of bounds: " + inputKind + "[" + start + ".." + (start + width - 1) + "]";
        // Example: on a four-lane input, start 0 and width 4 return the input with no instruction,
        // while start 2 and width 2 extract a two-lane vector of the same element kind starting at
        // lane 2.
        if (start == 0 && width == inputKind.getVectorLength()) {
            return input;
        }
        AArch64Kind resultKind = ASIMDKind.getASIMDKind(inputKind.getScalar(), width);
        // changeType keeps the rest of the input's LIRKind and swaps only the platform kind for
        // the narrower vector.
        Variable result = getLIRGen().newVariable(getLIRGen().toRegisterKind(((LIRKind) input.getValueKind()).changeType(resultKind)));
        getLIRGen().append(new AArch64VectorOps.VectorExtract(result, asAllocatable(input), start));
        return result;
    }

    /** Lane-wise equality mask. */
    @Override
    public Value emitVectorEquals(Value source, Value target) {
        return emitCompareSelect(CanonicalCondition.EQ, source, target, false);
    }

    /** Lane-wise compare mask: lanes of all ones where left and right stand in the condition. */
    @Override
    public Value emitCompareSelect(CanonicalCondition cond, Value left, Value right, boolean unordered) {
        AArch64Kind kind = (AArch64Kind) left.getPlatformKind();
        boolean isFloat = !kind.getScalar().isInteger();
        // Unordered floating-point compares are refused rather than emitted.
        GraalError.guarantee(!(isFloat && unordered), "unordered vector compare");
        // Mask lanes are integers as wide as the compared element: four SINGLE lanes give four
        // DWORD lanes, and two DOUBLE lanes give two QWORD lanes.
        AArch64Kind maskScalar = isFloat ? (kind.getScalar() == AArch64Kind.SINGLE ? AArch64Kind.DWORD : AArch64Kind.QWORD) : kind.getScalar();
        Variable result = getLIRGen().newVariable(LIRKind.value(ASIMDKind.getASIMDKind(maskScalar, kind.getVectorLength())));
        switch (cond) {
            case EQ:
                // FCMEQ compares floating-point lanes, CMEQ integer lanes.
                getLIRGen().append(new AArch64VectorCompareOp.CompareOp(isFloat ? AArch64VectorCompareOp.FCMEQ : AArch64VectorCompareOp.CMEQ, result, asAllocatable(left), asAllocatable(right)));
                break;
            case LT:
                // left < right is right > left
                getLIRGen().append(new AArch64VectorCompareOp.CompareOp(isFloat ? AArch64VectorCompareOp.FCMGT : AArch64VectorCompareOp.CMGT, result, asAllocatable(right), asAllocatable(left)));
                break;
            case BT:
                GraalError.guarantee(!isFloat, "unsigned compare of floating point vectors");
                // BT is an unsigned below, so left below right becomes right higher than left,
                // with the operands swapped as for LT.
                getLIRGen().append(new AArch64VectorCompareOp.CompareOp(AArch64VectorCompareOp.CMHI, result, asAllocatable(right), asAllocatable(left)));
                break;
            default:
                // Only EQ, LT and BT have a lane-wise form here.
                throw GraalError.shouldNotReachHere("unexpected condition " + cond);
        }
        return result;
    }

    /** Movemask: the top bit of each byte of the value, the byte of lane 0 giving bit 0. */
    @Override
    public Value emitMoveMask(LIRKind destKind, Value value) {
        int bytes = value.getPlatformKind().getSizeInBytes();
        JavaConstant[] weights = new JavaConstant[bytes];
        // Byte i weighs 1 << (i % 8): for 16 bytes the weights run 1, 2, 4, ..., 128 twice, so
        // each group of eight bytes carries bits 0 to 7 once.
        for (int i = 0; i < bytes; i++) {
            weights[i] = JavaConstant.forByte((byte) (1 << (i % 8)));
        }
        LIRKind byteKind = LIRKind.value(ASIMDKind.getASIMDKind(AArch64Kind.BYTE, bytes));
        // The weights are emitted as a byte-vector constant the same size as the value.
        Value weightVector = getLIRGen().emitConstant(byteKind, new VectorConstant(weights));
        Variable result = getLIRGen().newVariable(destKind);
        // A fresh byte-vector variable is passed as a temporary, alongside the value and the
        // weights.
        getLIRGen().append(new AArch64VectorOps.VectorMoveMask(result, asAllocatable(value), asAllocatable(weightVector), getLIRGen().newVariable(byteKind)));
        return result;
    }

    /** Gather. */
    @Override
    public Value emitGather(LIRKind lirKind, Value input1, Value input2) {
        // Always throws, so callers must not request gathers on this target.
        throw GraalError.unimplemented("vector gather on AArch64");
    }

    /** Concatenation: input1 in the low half of the result, input2 in the high half. */
    @Override
    public Value emitConcat(LIRKind lirKind, Value input1, Value input2) {
        // The result takes the caller's kind as given.
        Variable result = getLIRGen().newVariable(lirKind);
        getLIRGen().append(new AArch64VectorOps.VectorConcat(result, asAllocatable(input1), asAllocatable(input2)));
        return result;
    }

    /** Blend: the lanes of tb where the lane of the mask tc is all ones, the lanes of ta where it is zero. */
    @Override
    public Value emitBlend(Value ta, Value tb, Value tc) {
        // The result has the kind of ta, whose lanes are chosen wherever the mask is zero.
        Variable result = getLIRGen().newVariable(ta.getValueKind());
        getLIRGen().append(new AArch64VectorOps.VectorBlend(result, asAllocatable(ta), asAllocatable(tb), asAllocatable(tc)));
        return result;
    }
}

/*
 * Lowers arithmetic, conversion, load, store, shuffle, compare and blend operations to AVX, AVX2
 * and AVX-512 LIR instructions for AMD64, extending the scalar arithmetic generator. Each
 * overridden operation first checks whether its operand's platform kind has more than one lane.
 * Scalars mostly go to the superclass, except float forms that get VEX encodings; vectors dispatch
 * on element kind to a VEX or EVEX opcode and append an op to the LIR generator from getLIRGen().
 * Feature tests read the target architecture's CPU feature set, and unsupported combinations end
 * in GraalError. The conditional moves chain three steps: a compare yields a vector mask or an
 * AVX-512 opmask, resizeElements matches its element width to the values, and a blend picks lanes.
 */
package com.oracle.graal.enterprise.vectorlir2;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.function.BiFunction;

import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.amd64.AMD64.CPUFeature;
import jdk.vm.ci.amd64.AMD64Kind;
import jdk.vm.ci.code.Register;
import jdk.vm.ci.code.RegisterValue;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.PlatformKind;
import jdk.vm.ci.meta.PrimitiveConstant;
import jdk.vm.ci.meta.Value;
import jdk.vm.ci.meta.ValueKind;

import org.graalvm.compiler.asm.amd64.AMD64Assembler;
import org.graalvm.compiler.asm.amd64.AMD64Assembler.VexFloatCompareOp;
import org.graalvm.compiler.asm.amd64.AMD64Assembler.VexMROp;
import org.graalvm.compiler.asm.amd64.AMD64Assembler.VexRMIOp;
import org.graalvm.compiler.asm.amd64.AMD64Assembler.VexRMOp;
import org.graalvm.compiler.asm.amd64.AMD64Assembler.VexRVMOp;
import org.graalvm.compiler.asm.amd64.AMD64Assembler.VexRVMROp;
import org.graalvm.compiler.asm.amd64.AMD64BaseAssembler;
import org.graalvm.compiler.asm.amd64.AVXKind;
import org.graalvm.compiler.asm.amd64.AVXKind.AVXSize;
import org.graalvm.compiler.core.amd64.AMD64ArithmeticLIRGenerator;
import org.graalvm.compiler.core.common.LIRKind;
import org.graalvm.compiler.core.common.calc.CanonicalCondition;
import org.graalvm.compiler.core.common.calc.Condition;
import org.graalvm.compiler.core.common.calc.Condition.CanonicalizedCondition;
import org.graalvm.compiler.core.common.calc.FloatConvert;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.lir.CastValue;
import org.graalvm.compiler.lir.ConstantValue;
import org.graalvm.compiler.lir.LIRFrameState;
import org.graalvm.compiler.lir.LIRValueUtil;
import org.graalvm.compiler.lir.Variable;
import org.graalvm.compiler.lir.amd64.AMD64AddressValue;
import org.graalvm.compiler.lir.amd64.AMD64Move;
import org.graalvm.compiler.lir.amd64.AMD64Unary;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorBinary;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorBinary.AVXBinaryConstOp;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorBinary.AVXBinaryOp;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorBlend.EvexBlendOp;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorBlend.VexBlendOp;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorClearOp;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorCompareOp;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorFloatCompareOp;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorGather;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorMove;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorShuffle;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorShuffle.ConstShuffleBytesOp;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorShuffle.Extract128Op;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorShuffle.Extract256Op;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorShuffle.ExtractByteOp;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorShuffle.ExtractIntOp;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorShuffle.ExtractLongOp;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorShuffle.ExtractShortOp;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorShuffle.Insert128Op;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorShuffle.IntToVectorOp;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorShuffle.LongToVectorOp;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorShuffle.ShuffleFloatOp;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorShuffle.ShuffleWordOp;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorUnary;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorUnary.AVXBroadcastOp;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorUnary.AVXConvertOp;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorUnary.AVXUnaryOp;
import org.graalvm.compiler.lir.asm.ArrayDataPointerConstant;

import com.oracle.graal.enterprise.vectorlir.ArithmeticLIRTool;
import com.oracle.graal.enterprise.vectorplugins.VectorConstant;

/**
 * Apart from zeroSource, every emit method keeps no state of its own: it allocates fresh Variables
 * through getLIRGen() and appends ops there, so results depend only on the arguments and the
 * target architecture.
 */
public class AMD64VectorGenerator extends AMD64ArithmeticLIRGenerator implements ArithmeticLIRTool {
    /* Register holding zero, used when storing default constants. */
    private final AllocatableValue zeroSource;

    /**
     * zeroSource is read only by emitStoreConst, which stores it in place of scalar default
     * constants; passing null turns that shortcut off, so every constant store takes the ordinary
     * path. nullRegisterValue is handed unchanged to the superclass.
     */
    public AMD64VectorGenerator(AllocatableValue nullRegisterValue, AllocatableValue zeroSource) {
        super(nullRegisterValue);
        this.zeroSource = zeroSource;
    }

    /**
     * Emits an AVX unary operation whose result has the kind of the input.
     */
    private Variable emitVexUnary(AMD64Assembler.VexRMOp op, Value input) {

        // The result reuses the input's LIR kind, so lane count and element type stay the same,
        // and the operation size is derived from that result; e.g. a V256_DWORD input gives a
        // YMM-sized operation.
        Variable result = getLIRGen().newVariable(LIRKind.combine(input));
        getLIRGen().append(new AVXUnaryOp(op, AMD64NodeLIRBuilderWrapper.avxSizeOf(result) , result, asAllocatable(input)));
        return result;
    }

    /**
     * Emits a binary AVX instruction with the combined kind of both inputs.
     */
    private Variable emitVexBinary(AMD64Assembler.VexRVMOp op, Value a, Value b) {
        // LIRKind.combine merges the kinds of both operands; emitAdd and emitSub skip this helper
        // and pass the caller's kind to emitVexBinaryOfKind instead.
        return emitVexBinaryOfKind(LIRKind.combine(a, b), op, a, b);
    }

    /**
     * Only the second operand is inspected for a VectorConstant; a constant in the first position,
     * and any scalar constant, goes unchanged to the superclass emitBinary. Each of the three
     * constant branches returns on its own, so the final else only sees operands that are not
     * vector constants.
     */
    private Variable emitVexBinaryOfKind(LIRKind type, AMD64Assembler.VexRVMOp op, Value a, Value b) {
        // vector constants as second operand are handled here
        if (b instanceof ConstantValue && ((ConstantValue)b).getConstant() instanceof VectorConstant) {
            // The enclosing test guarantees that b is a ConstantValue holding a VectorConstant, so
            // both casts succeed.
            VectorConstant vc = (VectorConstant) ((ConstantValue) b).getConstant();
            // A default (all-zero) vector is built in a register by ZeroLoadOp rather than read
            // from memory; the new register takes b's value kind, so the register form of the
            // instruction sees a second operand of the width b had.
            if (vc.isDefaultForKind()) {
                // a zero vector is loaded into a register instead of loading the constant
                Variable result = getLIRGen().newVariable(b.getValueKind());
                getLIRGen().append(new ZeroLoadOp(result, vc));

                return super.emitBinary(type, op, a, result);
            }

            // VectorConstant.isAllOnes selects the second pattern that is built in a register, by
            // AllOnesLoadOp; as in the zero case, the superclass then emits the binary op with
            // that register in place of the constant.
            if (VectorConstant.isAllOnes(vc)) {
                // an all-ones vector is set up in a register and used instead of the constant
                Variable result = getLIRGen().newVariable(b.getValueKind());
                getLIRGen().append(new AllOnesLoadOp(result, vc));

                return super.emitBinary(type, op, a, result);
            } else {
                // any other constant is taken from the data section
                Variable result = getLIRGen().newVariable(type);
                // Any other vector constant stays a ConstantValue and is handed to
                // DataSectionVexOp together with the register form of a; the result has the
                // combined type, and its AVX size is derived from that result rather than from b.
                getLIRGen().append(new DataSectionVexOp(op, AMD64NodeLIRBuilderWrapper.avxSizeOf(result), result, asAllocatable(a), (ConstantValue) b));
                return result;
            }
        } else {
            // Register operands, scalar constants and constants in the first position all go
            // through the superclass unchanged.
            return super.emitBinary(type, op, a, b);
        }
    }

    @Override
    public Variable emitAdd(LIRKind lirKind, Value a, Value b, boolean setFlags) {
        // The lane count of a decides the path: any kind with more than one lane, e.g. V128_DWORD
        // with 4 lanes, takes the VEX branch keyed by element kind. setFlags is honoured only by
        // the scalar superclass path; the vector ops ignore it.
        AMD64Kind kind = (AMD64Kind) a.getPlatformKind();
        if (kind.getVectorLength() > 1) {
            switch (kind.getScalar()) {
                case BYTE:
                    return emitVexBinaryOfKind(lirKind, AMD64Assembler.VexRVMOp.VPADDB, a, b);
                case WORD:
                    return emitVexBinaryOfKind(lirKind, AMD64Assembler.VexRVMOp.VPADDW, a, b);
                case DWORD:
                    return emitVexBinaryOfKind(lirKind, AMD64Assembler.VexRVMOp.VPADDD, a, b);
                case QWORD:
                    return emitVexBinaryOfKind(lirKind, AMD64Assembler.VexRVMOp.VPADDQ, a, b);
                case SINGLE:
                    return emitVexBinaryOfKind(lirKind, AMD64Assembler.VexRVMOp.VADDPS, a, b);
                case DOUBLE:
                    return emitVexBinaryOfKind(lirKind, AMD64Assembler.VexRVMOp.VADDPD, a, b);
                default:
                    throw GraalError.shouldNotReachHere();
            }
        } else {
            return super.emitAdd(lirKind, a, b, setFlags);
        }
    }

    @Override
    public Variable emitSub(LIRKind lirKind, Value a, Value b, boolean setFlags) {
        // Same shape as emitAdd: the caller's lirKind becomes the result kind, the opcode is
        // chosen by element kind, and setFlags matters only on the scalar path.
        AMD64Kind kind = (AMD64Kind) a.getPlatformKind();
        if (kind.getVectorLength() > 1) {
            switch (kind.getScalar()) {
                case BYTE:
                    return emitVexBinaryOfKind(lirKind, AMD64Assembler.VexRVMOp.VPSUBB, a, b);
                case WORD:
                    return emitVexBinaryOfKind(lirKind, AMD64Assembler.VexRVMOp.VPSUBW, a, b);
                case DWORD:
                    return emitVexBinaryOfKind(lirKind, AMD64Assembler.VexRVMOp.VPSUBD, a, b);
                case QWORD:
                    return emitVexBinaryOfKind(lirKind, AMD64Assembler.VexRVMOp.VPSUBQ, a, b);
                case SINGLE:
                    return emitVexBinaryOfKind(lirKind, AMD64Assembler.VexRVMOp.VSUBPS, a, b);
                case DOUBLE:
                    return emitVexBinaryOfKind(lirKind, AMD64Assembler.VexRVMOp.VSUBPD, a, b);
                default:
                    throw GraalError.shouldNotReachHere();
            }
        } else {
            return super.emitSub(lirKind, a, b, setFlags);
        }
    }

    @Override
    public Variable emitMul(Value a, Value b, boolean setFlags) {
        // Unlike emitAdd and emitSub, the result kind is combined from both operands through
        // emitVexBinary. The integer forms are the MULL variants, which keep the low half of each
        // lane's product.
        final AMD64Kind kind = (AMD64Kind) a.getPlatformKind();
        if (kind.getVectorLength() > 1) {
            switch (kind.getScalar()) {
                case BYTE:
                    // There is no byte-lane multiply in AVX through AVX-512, so byte vectors must
                    // be widened before they reach this method; arriving here ends the compilation
                    // with GraalError.
                    throw GraalError.shouldNotReachHere("AVX/AVX2/AVX512 does not support VPMULLB");
                case WORD:
                    return emitVexBinary(AMD64Assembler.VexRVMOp.VPMULLW, a, b);
                case DWORD:
                    return emitVexBinary(AMD64Assembler.VexRVMOp.VPMULLD, a, b);
                case QWORD:
                    // AVX-512
                    if (AMD64Assembler.VexRVMOp.VPMULLQ.isSupported(getArchitecture(), kind)) {
                        return emitVexBinary(AMD64Assembler.VexRVMOp.VPMULLQ, a, b);
                    }
                    throw GraalError.shouldNotReachHere("Missing AVX512 features for VPMULLQ");
                case SINGLE:
                    return emitVexBinary(AMD64Assembler.VexRVMOp.VMULPS, a, b);
                case DOUBLE:
                    return emitVexBinary(AMD64Assembler.VexRVMOp.VMULPD, a, b);
                default:
                    throw GraalError.shouldNotReachHere();
            }
        } else {
            return super.emitMul(a, b, setFlags);
        }
    }

    @Override
    public Value emitMulHigh(Value a, Value b) {
        // Only word lanes have a signed high-half multiply (VPMULHW); byte, dword and qword
        // vectors fail, so callers must not request vector high multiplies for them.
        final AMD64Kind kind = (AMD64Kind) a.getPlatformKind();
        if (kind.getVectorLength() > 1) {
            switch (kind.getScalar()) {
                case BYTE:
                    throw GraalError.shouldNotReachHere("AVX/AVX2/AVX512 does not support VPMULHB");
                case WORD:
                    return emitVexBinary(AMD64Assembler.VexRVMOp.VPMULHW, a, b);
                case DWORD:
                    throw GraalError.shouldNotReachHere("AVX/AVX2/AVX512 does not support VPMULHD");
                case QWORD:
                    throw GraalError.shouldNotReachHere("AVX/AVX2/AVX512 does not support VPMULHQ");
                default:
                    throw GraalError.shouldNotReachHere();
            }
        } else {
            return super.emitMulHigh(a, b);
        }
    }

    @Override
    public Value emitUMulHigh(Value a, Value b) {
        // Unsigned counterpart of emitMulHigh: only VPMULHUW exists, so any element width other
        // than WORD ends in GraalError.
        final AMD64Kind kind = (AMD64Kind) a.getPlatformKind();
        if (kind.getVectorLength() > 1) {
            switch (kind.getScalar()) {
                case BYTE:
                    throw GraalError.shouldNotReachHere("AVX/AVX2/AVX512 does not support VPMULHUB");
                case WORD:
                    return emitVexBinary(AMD64Assembler.VexRVMOp.VPMULHUW, a, b);
                case DWORD:
                    throw GraalError.shouldNotReachHere("AVX/AVX2/AVX512 does not support VPMULHUD");
                case QWORD:
                    throw GraalError.shouldNotReachHere("AVX/AVX2/AVX512 does not support VPMULHUQ");
                default:
                    throw GraalError.shouldNotReachHere();
            }
        } else {
            return super.emitUMulHigh(a, b);
        }
    }

    @Override
    public Value emitDiv(Value a, Value b, LIRFrameState state) {
        // Vector division is defined here only for float and double lanes; integer vectors fail.
        // The frame state is passed on only by the scalar superclass path.
        final AMD64Kind kind = (AMD64Kind) a.getPlatformKind();
        if (kind.getVectorLength() > 1) {
            switch (kind.getScalar()) {
                case SINGLE:
                    return emitVexBinary(AMD64Assembler.VexRVMOp.VDIVPS, a, b);
                case DOUBLE:
                    return emitVexBinary(AMD64Assembler.VexRVMOp.VDIVPD, a, b);
                default:
                    throw GraalError.shouldNotReachHere();
            }
        } else {
            return super.emitDiv(a, b, state);
        }
    }

    @Override
    public Variable emitAnd(Value a, Value b) {
        // All integer element widths share VPAND, because a bitwise AND does not depend on lane
        // boundaries. For float lanes VANDPS or VANDPD is used when the target supports it for
        // this kind; otherwise VPAND yields the same bits.
        final AMD64Kind kind = (AMD64Kind) a.getPlatformKind();
        if (kind.getVectorLength() > 1) {
            switch (kind.getScalar()) {
                case BYTE:
                case WORD:
                case DWORD:
                case QWORD:
                    return emitVexBinary(AMD64Assembler.VexRVMOp.VPAND, a, b);
                case SINGLE:
                    if (AMD64Assembler.VexRVMOp.VANDPS.isSupported(getArchitecture(), kind)) {
                        return emitVexBinary(AMD64Assembler.VexRVMOp.VANDPS, a, b);
                    } else {
                        return emitVexBinary(AMD64Assembler.VexRVMOp.VPAND, a, b);
                    }
                case DOUBLE:
                    if (AMD64Assembler.VexRVMOp.VANDPD.isSupported(getArchitecture(), kind)) {
                        return emitVexBinary(AMD64Assembler.VexRVMOp.VANDPD, a, b);
                    } else {
                        return emitVexBinary(AMD64Assembler.VexRVMOp.VPAND, a, b);
                    }
                default:
                    throw GraalError.shouldNotReachHere();
            }
        } else {
            return super.emitAnd(a, b);
        }
    }

    @Override
    public Variable emitOr(Value a, Value b) {
        // Integer lanes share VPOR; unlike emitAnd, VORPS and VORPD are used for float lanes
        // without a support check.
        final AMD64Kind kind = (AMD64Kind) a.getPlatformKind();
        if (kind.getVectorLength() > 1) {
            switch (kind.getScalar()) {
                case BYTE:
                case WORD:
                case DWORD:
                case QWORD:
                    return emitVexBinary(AMD64Assembler.VexRVMOp.VPOR, a, b);
                case SINGLE:
                    return emitVexBinary(AMD64Assembler.VexRVMOp.VORPS, a, b);
                case DOUBLE:
                    return emitVexBinary(AMD64Assembler.VexRVMOp.VORPD, a, b);
                default:
                    throw GraalError.shouldNotReachHere();
            }
        } else {
            return super.emitOr(a, b);
        }
    }

    @Override
    public Variable emitXor(Value a, Value b) {
        // Same layout as emitOr: integer lanes share VPXOR, and float lanes use VXORPS or VXORPD
        // without a support check.
        final AMD64Kind kind = (AMD64Kind) a.getPlatformKind();
        if (kind.getVectorLength() > 1) {
            switch (kind.getScalar()) {
                case BYTE:
                case WORD:
                case DWORD:
                case QWORD:
                    return emitVexBinary(AMD64Assembler.VexRVMOp.VPXOR, a, b);
                case SINGLE:
                    return emitVexBinary(AMD64Assembler.VexRVMOp.VXORPS, a, b);
                case DOUBLE:
                    return emitVexBinary(AMD64Assembler.VexRVMOp.VXORPD, a, b);
                default:
                    throw GraalError.shouldNotReachHere();
            }
        } else {
            return super.emitXor(a, b);
        }
    }

    /**
     * Two encodings are used. A constant count becomes the immediate of an AVXBinaryConstOp. A
     * variable count is moved into the low dword of an XMM register and used as the count operand
     * of the register form, so every lane shifts by the same amount.
     */
    private Variable emitVexShift(AMD64Assembler.VexShiftOp op, Value a, Value b) {
        // Only PrimitiveConstant counts qualify for the immediate; any other constant, e.g. a
        // vector constant, is treated like a variable count.
        if (LIRValueUtil.isConstantValue(b) && LIRValueUtil.asConstant(b) instanceof PrimitiveConstant) {
            // a constant shift amount is encoded as an immediate
            int shift = ((PrimitiveConstant) LIRValueUtil.asConstant(b)).asInt();
            // The immediate is a single byte, so the count must be 0 to 255; e.g. 3 passes, while
            // -1 fails because its low byte differs from the int value.
            assert (shift & 0xFF) == shift;
            // The result keeps a's kind; the count has no effect on the result type.
            Variable result = getLIRGen().newVariable(LIRKind.combine(a));
            getLIRGen().append(new AVXBinaryConstOp(op, AMD64NodeLIRBuilderWrapper.avxSizeOf(result), result, asAllocatable(a), shift));
            return result;
        } else {
            // shift is variable, build dummy dword -> xmm move
            Variable shiftAmt = getLIRGen().newVariable(LIRKind.value(AMD64Kind.V128_DWORD));
            // IntToVectorOp copies the general-register count into the low element of a V128_DWORD
            // variable, which is the form the register-count shift reads.
            getLIRGen().append(new IntToVectorOp(shiftAmt, getLIRGen().asAllocatable(b)));
            // The shift op is reused through its VexRVMOp type, so the count vector becomes the
            // second operand of emitVexBinary.
            return emitVexBinary((AMD64Assembler.VexRVMOp) op, a, shiftAmt);
        }
    }

    @Override
    public Variable emitShl(Value a, Value b) {
        // BYTE lanes have no shift instruction and fail; word, dword and qword lanes go through
        // emitVexShift with the matching logical left shift.
        final AMD64Kind kind = (AMD64Kind) a.getPlatformKind();
        if (kind.getVectorLength() > 1) {
            switch (kind.getScalar()) {
                case BYTE:
                    throw GraalError.shouldNotReachHere("AVX/AVX2/AVX512 does not support VPSLLB");
                case WORD:
                    return emitVexShift(AMD64Assembler.VexShiftOp.VPSLLW, a, b);
                case DWORD:
                    return emitVexShift(AMD64Assembler.VexShiftOp.VPSLLD, a, b);
                case QWORD:
                    return emitVexShift(AMD64Assembler.VexShiftOp.VPSLLQ, a, b);
                default:
                    throw GraalError.shouldNotReachHere();
            }
        } else {
            return super.emitShl(a, b);
        }
    }

    @Override
    public Variable emitShr(Value a, Value b) {
        // Arithmetic right shift, which fills vacated bits with copies of the sign. The qword form
        // needs an AVX-512 feature check for this kind, while the word and dword forms are always
        // emitted.
        final AMD64Kind kind = (AMD64Kind) a.getPlatformKind();
        if (kind.getVectorLength() > 1) {
            switch (kind.getScalar()) {
                case BYTE:
                    throw GraalError.shouldNotReachHere("AVX/AVX2/AVX512 does not support VPSRAB");
                case WORD:
                    return emitVexShift(AMD64Assembler.VexShiftOp.VPSRAW, a, b);
                case DWORD:
                    return emitVexShift(AMD64Assembler.VexShiftOp.VPSRAD, a, b);
                case QWORD:
                    // AVX-512
                    if (AMD64Assembler.VexShiftOp.VPSRAQ.isSupported(getArchitecture(), kind)) {
                        return emitVexShift(AMD64Assembler.VexShiftOp.VPSRAQ, a, b);
                    }
                    throw GraalError.shouldNotReachHere("Missing AVX512 features for VPSRAQ");
                default:
                    throw GraalError.shouldNotReachHere();
            }
        } else {
            return super.emitShr(a, b);
        }
    }

    @Override
    public Variable emitUShr(Value a, Value b) {
        // Logical right shift, which fills with zeros; every width from word up exists in AVX, so
        // no feature check is made.
        final AMD64Kind kind = (AMD64Kind) a.getPlatformKind();
        if (kind.getVectorLength() > 1) {
            switch (kind.getScalar()) {
                case BYTE:
                    throw GraalError.shouldNotReachHere("AVX/AVX2 does not support VPSRLB");
                case WORD:
                    return emitVexShift(AMD64Assembler.VexShiftOp.VPSRLW, a, b);
                case DWORD:
                    return emitVexShift(AMD64Assembler.VexShiftOp.VPSRLD, a, b);
                case QWORD:
                    return emitVexShift(AMD64Assembler.VexShiftOp.VPSRLQ, a, b);
                default:
                    throw GraalError.shouldNotReachHere();
            }
        } else {
            return super.emitUShr(a, b);
        }
    }

    @Override
    public Value emitMathAbs(Value a) {
        // Vector integer lanes use VPABS*, and the qword form needs an AVX-512 feature check.
        // Scalar float and double need no call: clearing the sign bit gives the absolute value.
        final AMD64Kind kind = (AMD64Kind) a.getPlatformKind();
        if (kind.getVectorLength() > 1) {
            switch (kind.getScalar()) {
                case BYTE:
                    return emitVexUnary(AMD64Assembler.VexRMOp.VPABSB, a);
                case WORD:
                    return emitVexUnary(AMD64Assembler.VexRMOp.VPABSW, a);
                case DWORD:
                    return emitVexUnary(AMD64Assembler.VexRMOp.VPABSD, a);
                case QWORD:
                    if (AMD64Assembler.VexRMOp.VPABSQ.isSupported(getArchitecture(), kind)) {
                        return emitVexUnary(AMD64Assembler.VexRMOp.VPABSQ, a);
                    }
                    throw GraalError.shouldNotReachHere("Missing AVX512 features for VPABSQ");
                default:
                    throw GraalError.shouldNotReachHere();
            }
        } else {
            switch (kind) {
                case SINGLE:
                    // Integer.MAX_VALUE has every bit set except bit 31, the sign bit of a float,
                    // so the AND keeps the magnitude and clears the sign; e.g. -2.5f becomes 2.5f
                    // and -0.0f becomes 0.0f.
                    Value clearSignFloat = getLIRGen().emitJavaConstant(JavaConstant.forFloat(Float.intBitsToFloat(Integer.MAX_VALUE)));
                    return emitVexBinary(AMD64Assembler.VexRVMOp.VANDPS, a, clearSignFloat);
                case DOUBLE:
                    // Long.MAX_VALUE does the same for doubles, clearing only bit 63.
                    Value clearSignDouble = getLIRGen().emitJavaConstant(JavaConstant.forDouble(Double.longBitsToDouble(Long.MAX_VALUE)));
                    return emitVexBinary(AMD64Assembler.VexRVMOp.VANDPD, a, clearSignDouble);
                default:
                    return super.emitMathAbs(a);
            }
        }
    }

    @Override
    public Value emitMathSqrt(Value x) {
        // Packed forms serve vectors and the scalar SS and SD forms serve single values; both go
        // through emitVexUnary, so the result keeps the input's kind. Integer vectors fail and
        // integer scalars go to the superclass.
        final AMD64Kind kind = (AMD64Kind) x.getPlatformKind();
        if (kind.getVectorLength() > 1) {
            switch (kind.getScalar()) {
                case SINGLE:
                    return emitVexUnary(AMD64Assembler.VexRMOp.VSQRTPS, x);
                case DOUBLE:
                    return emitVexUnary(AMD64Assembler.VexRMOp.VSQRTPD, x);
                default:
                    throw GraalError.shouldNotReachHere();
            }
        } else {
            switch (kind) {
                case SINGLE:
                    return emitVexUnary(AMD64Assembler.VexRMOp.VSQRTSS, x);
                case DOUBLE:
                    return emitVexUnary(AMD64Assembler.VexRMOp.VSQRTSD, x);
                default:
                    return super.emitMathSqrt(x);
            }
        }
    }

    /**
     * The caller supplies the result kind directly. useSourceSize chooses whether the operation
     * size comes from the input or from the result, which matters when a conversion changes
     * register width, e.g. four doubles in YMM converted to four floats that fit in XMM.
     */
    private AllocatableValue emitVexUnarySized(LIRKind staticKind, AMD64Assembler.VexRMOp op, Value input, boolean useSourceSize) {
        Variable result = getLIRGen().newVariable(staticKind);
        AVXSize size = useSourceSize ? AMD64NodeLIRBuilderWrapper.avxSizeOf(input) : AMD64NodeLIRBuilderWrapper.avxSizeOf(result);
        getLIRGen().append(new AVXUnaryOp(op, size, result, asAllocatable(input)));
        return result;
    }

    /**
     * Moves the low element of an XMM register into a general register of the given kind;
     * emitReinterpret uses it for float-to-integer bit copies.
     */
    private AllocatableValue emitVexMoveToInt(LIRKind type, AMD64Assembler.VexMoveOp op, Value source) {
        Variable result = getLIRGen().newVariable(type);
        getLIRGen().append(new AMD64VectorMove.AVXMoveToIntOp(op, result, asAllocatable(source)));
        return result;
    }

    /**
     * Conversions with a three-operand VEX form are built by AVXConvertOp from the source alone;
     * the result kind comes entirely from the caller.
     */
    private AllocatableValue emitVexConvert(LIRKind type, AMD64Assembler.VexRVMOp op, Value source) {
        Variable result = getLIRGen().newVariable(type);
        getLIRGen().append(new AVXConvertOp(op, result, asAllocatable(source)));
        return result;
    }

    @Override
    public Value emitReinterpret(LIRKind to, Value inputVal) {
        // Vectors never need an instruction: the same register is relabelled with the target kind
        // through a CastValue, keeping the bit pattern. Scalars moving between general and XMM
        // registers need a real move.
        AMD64Kind kind = (AMD64Kind) inputVal.getPlatformKind();
        if (kind.getVectorLength() > 1) {
            // re-interpretations can just be casts
            return new CastValue(to, getLIRGen().asAllocatable(inputVal));
        } else {
            switch (kind) {
                case DWORD:
                    if (to.getPlatformKind() == AMD64Kind.SINGLE) {
                        // DWORD to SINGLE copies the int bits into an XMM register with VMOVD;
                        // passing false takes the size from the SINGLE result.
                        return emitVexUnarySized(to, AMD64Assembler.VexMoveOp.VMOVD, inputVal, false);
                    }
                    break;
                case QWORD:
                    if (to.getPlatformKind() == AMD64Kind.DOUBLE) {
                        return emitVexUnarySized(to, AMD64Assembler.VexMoveOp.VMOVQ, inputVal, false);
                    }
                    break;
                case SINGLE:
                    if (to.getPlatformKind() == AMD64Kind.DWORD) {
                        // SINGLE to DWORD goes the other way, from an XMM register to a general
                        // register; a same-sized vector target is relabelled instead.
                        return emitVexMoveToInt(to, AMD64Assembler.VexMoveOp.VMOVD, inputVal);
                    } else if (to.getPlatformKind().getVectorLength() > 1 && to.getPlatformKind().getSizeInBytes() == kind.getSizeInBytes()) {
                        // re-interpretations can just be casts
                        return new CastValue(to, getLIRGen().asAllocatable(inputVal));
                    }
                    // Any SINGLE target not matched above, e.g. a vector of a different byte size,
                    // leaves the switch and is handled by the superclass.
                    break;
                case DOUBLE:
                    if (to.getPlatformKind() == AMD64Kind.QWORD) {
                        return emitVexMoveToInt(to, AMD64Assembler.VexMoveOp.VMOVQ, inputVal);
                    } else if (to.getPlatformKind().getVectorLength() > 1 && to.getPlatformKind().getSizeInBytes() == kind.getSizeInBytes()) {
                        // re-interpretations can just be casts
                        return new CastValue(to, getLIRGen().asAllocatable(inputVal));
                    }
                    break;
            }
            // Kind pairs not handled above, including integer-to-integer pairs, are left to the
            // superclass.
            return super.emitReinterpret(to, inputVal);
        }
    }

    /**
     * Emits an AVX unary operation whose result has the input's LIR kind changed to resultKind.
     */
    private Value emitVexUnaryOfKind(PlatformKind resultKind, AMD64Assembler.VexRMOp op, Value input) {
        return emitVexUnaryOfKindSized(resultKind, op, input, false);
    }

    /**
     * Emits an AVX unary operation whose result has the input's LIR kind changed to resultKind.
     */
    private Value emitVexUnaryOfKindSized(PlatformKind resultKind, AMD64Assembler.VexRMOp op, Value input, boolean sizeFromInput) {
        // changeType keeps the input's reference information but swaps in the new platform kind,
        // so e.g. a V128_SINGLE input yields a V128_DWORD result kind for VCVTTPS2DQ.
        LIRKind kind = LIRKind.combine(input).changeType(resultKind);
        return emitVexUnarySized(kind, op, input, sizeFromInput);
    }

    /**
     * Emits an AVX conversion whose result has the input's LIR kind changed to resultKind.
     */
    private Value emitVexBinaryOfPlatformKind(PlatformKind resultKind, AMD64Assembler.VexRVMOp op, Value input) {
        // Same kind derivation as emitVexUnaryOfKindSized, but the instruction is the
        // three-operand form built by emitVexConvert.
        LIRKind kind = LIRKind.combine(input).changeType(resultKind);
        return emitVexConvert(kind, op, input);
    }

    /**
     * Vector conversions keep the lane count and change only the element kind, except that
     * narrowing to float rounds the lane count up to four. Scalar conversions map each
     * FloatConvert to a VEX scalar instruction, with truncating (TT) forms for float-to-integer.
     */
    public Value emitFloatConvert(FloatConvert op, Value inputVal) {
        final AMD64Kind kind = (AMD64Kind) inputVal.getPlatformKind();
        final int vectorLength = kind.getVectorLength();
        if (vectorLength > 1) {
            AMD64Kind scalarKind = kind.getScalar();
            switch (op) {
                case D2F:
                    // For a V128_DOUBLE input (2 lanes) the result kind has 4 singles, since
                    // Math.max(2, 4) is 4, and the XMM input size drives the instruction; a
                    // V256_DOUBLE input also yields 4 singles, which fit in half the input's
                    // register width.
                    assert scalarKind == AMD64Kind.DOUBLE;
                    /*
                     * The result has at least four lanes; the operation size is taken from the
                     * input.
                     */
                    return emitVexUnaryOfKindSized(AVXKind.getAVXKind(AMD64Kind.SINGLE, Math.max(vectorLength, 4)), AMD64Assembler.VexRMOp.VCVTPD2PS, inputVal, true);
                case D2I:
                    assert scalarKind == AMD64Kind.DOUBLE;
                    // D2I also takes its size from the input, since four doubles in YMM convert to
                    // four dwords that fit in XMM; unlike D2F the lane count is not rounded up.
                    return emitVexUnaryOfKindSized(AVXKind.getAVXKind(AMD64Kind.DWORD, vectorLength), AMD64Assembler.VexRMOp.VCVTTPD2DQ, inputVal, true);
                case D2L:
                    assert scalarKind == AMD64Kind.DOUBLE;
                    // D2L keeps 64-bit elements, so the result has the same register size as the
                    // input and the default size from the result is enough.
                    return emitVexUnaryOfKind(AVXKind.getAVXKind(AMD64Kind.QWORD, vectorLength), AMD64Assembler.VexRMOp.VCVTTPD2QQ, inputVal);
                case F2D:
                    assert scalarKind == AMD64Kind.SINGLE;
                    // F2D doubles the element width, so the result register is wider than the
                    // input, e.g. 4 floats in XMM become 4 doubles in YMM, and the size is taken
                    // from that result.
                    return emitVexUnaryOfKind(AVXKind.getAVXKind(AMD64Kind.DOUBLE, vectorLength), AMD64Assembler.VexRMOp.VCVTPS2PD, inputVal);
                case F2I:
                    assert scalarKind == AMD64Kind.SINGLE;
                    return emitVexUnaryOfKind(AVXKind.getAVXKind(AMD64Kind.DWORD, vectorLength), AMD64Assembler.VexRMOp.VCVTTPS2DQ, inputVal);
                case F2L:
                    assert scalarKind == AMD64Kind.SINGLE;
                    return emitVexUnaryOfKind(AVXKind.getAVXKind(AMD64Kind.QWORD, vectorLength), AMD64Assembler.VexRMOp.VCVTTPS2QQ, inputVal);
                case I2D:
                    assert scalarKind == AMD64Kind.DWORD;
                    return emitVexUnaryOfKind(AVXKind.getAVXKind(AMD64Kind.DOUBLE, vectorLength), AMD64Assembler.VexRMOp.VCVTDQ2PD, inputVal);
                case I2F:
                    assert scalarKind == AMD64Kind.DWORD;
                    return emitVexUnaryOfKind(AVXKind.getAVXKind(AMD64Kind.SINGLE, vectorLength), AMD64Assembler.VexRMOp.VCVTDQ2PS, inputVal);
                case L2F:
                    // L2F halves the element width like D2F, so it uses the same lane rounding and
                    // takes the size from the input.
                    assert scalarKind == AMD64Kind.QWORD;
                    // see D2F
                    return emitVexUnaryOfKindSized(AVXKind.getAVXKind(AMD64Kind.SINGLE, Math.max(vectorLength, 4)), AMD64Assembler.VexRMOp.VCVTQQ2PS, inputVal, true);
                case L2D:
                    assert scalarKind == AMD64Kind.QWORD;
                    return emitVexUnaryOfKind(AVXKind.getAVXKind(AMD64Kind.DOUBLE, vectorLength), AMD64Assembler.VexRMOp.VCVTQQ2PD, inputVal);
                default:
                    // Any other FloatConvert value has no vector form here.
                    throw GraalError.unimplemented("unsupported vectorized convert " + op);
            }
        } else {
            switch (op) {
                case D2F:
                    assert kind == AMD64Kind.DOUBLE;
                    // The scalar SD2SS and SS2SD conversions use the three-operand form, so they
                    // go through emitVexBinaryOfPlatformKind and AVXConvertOp.
                    return emitVexBinaryOfPlatformKind(AMD64Kind.SINGLE, AMD64Assembler.VexRVMOp.VCVTSD2SS, inputVal);
                case D2I:
                    assert kind == AMD64Kind.DOUBLE;
                    // D2I takes its operation size from the DOUBLE input, while F2I and the other
                    // scalar unary conversions take it from the result kind.
                    return emitVexUnaryOfKindSized(AMD64Kind.DWORD, AMD64Assembler.VexRMOp.VCVTTSD2SI, inputVal, true);
                case D2L:
                    assert kind == AMD64Kind.DOUBLE;
                    return emitVexUnaryOfKind(AMD64Kind.QWORD, AMD64Assembler.VexRMOp.VCVTTSD2SQ, inputVal);
                case F2D:
                    assert kind == AMD64Kind.SINGLE;
                    return emitVexBinaryOfPlatformKind(AMD64Kind.DOUBLE, AMD64Assembler.VexRVMOp.VCVTSS2SD, inputVal);
                case F2I:
                    assert kind == AMD64Kind.SINGLE;
                    return emitVexUnaryOfKind(AMD64Kind.DWORD, AMD64Assembler.VexRMOp.VCVTTSS2SI, inputVal);
                case F2L:
                    assert kind == AMD64Kind.SINGLE;
                    return emitVexUnaryOfKind(AMD64Kind.QWORD, AMD64Assembler.VexRMOp.VCVTTSS2SQ, inputVal);
                case I2D:
                    assert kind == AMD64Kind.DWORD;
                    return emitVexBinaryOfPlatformKind(AMD64Kind.DOUBLE, AMD64Assembler.VexRVMOp.VCVTSI2SD, inputVal);
                case I2F:
                    assert kind == AMD64Kind.DWORD;
                    return emitVexBinaryOfPlatformKind(AMD64Kind.SINGLE, AMD64Assembler.VexRVMOp.VCVTSI2SS, inputVal);
                case L2F:
                    assert kind == AMD64Kind.QWORD;
                    // L2F builds its result kind with LIRKind.value rather than deriving it from
                    // the input, unlike the other scalar conversions.
                    return emitVexConvert(LIRKind.value(AMD64Kind.SINGLE), AMD64Assembler.VexRVMOp.VCVTSQ2SS, inputVal);
                case L2D:
                    assert kind == AMD64Kind.QWORD;
                    return emitVexBinaryOfPlatformKind(AMD64Kind.DOUBLE, AMD64Assembler.VexRVMOp.VCVTSQ2SD, inputVal);
                default:
                    throw GraalError.shouldNotReachHere();
            }
        }
    }

    @Override
    public Value emitSignExtend(Value inputVal, int fromBits, int toBits) {
        if (fromBits == toBits) {
            return inputVal;
        } else {
            final AMD64Kind inputKind = (AMD64Kind) inputVal.getPlatformKind();
            final int vectorLength = inputKind.getVectorLength();
            if (vectorLength > 1) {
                // The vector's element width must already equal fromBits; the lane count stays the
                // same and only the element width grows, e.g. 8 byte lanes extended to 32 bits
                // become 8 dwords through VPMOVSXBD.
                assert inputKind.getScalar().getSizeInBytes() * 8 == fromBits;
                // Each inner switch returns on a supported pair; any other pair breaks out to the
                // GraalError below, e.g. 32 to 16 bits, which would be a narrowing.
                switch (toBits) {
                    case 16:
                        switch (fromBits) {
                            case 8:
                                return emitVexUnaryOfKind(AVXKind.getAVXKind(AMD64Kind.WORD, vectorLength), AMD64Assembler.VexRMOp.VPMOVSXBW, inputVal);
                        }
                        break;
                    case 32:
                        switch (fromBits) {
                            case 8:
                                return emitVexUnaryOfKind(AVXKind.getAVXKind(AMD64Kind.DWORD, vectorLength), AMD64Assembler.VexRMOp.VPMOVSXBD, inputVal);
                            case 16:
                                return emitVexUnaryOfKind(AVXKind.getAVXKind(AMD64Kind.DWORD, vectorLength), AMD64Assembler.VexRMOp.VPMOVSXWD, inputVal);
                        }
                        break;
                    case 64:
                        switch (fromBits) {
                            case 8:
                                return emitVexUnaryOfKind(AVXKind.getAVXKind(AMD64Kind.QWORD, vectorLength), AMD64Assembler.VexRMOp.VPMOVSXBQ, inputVal);
                            case 16:
                                return emitVexUnaryOfKind(AVXKind.getAVXKind(AMD64Kind.QWORD, vectorLength), AMD64Assembler.VexRMOp.VPMOVSXWQ, inputVal);
                            case 32:
                                return emitVexUnaryOfKind(AVXKind.getAVXKind(AMD64Kind.QWORD, vectorLength), AMD64Assembler.VexRMOp.VPMOVSXDQ, inputVal);
                        }
                        break;
                }
                throw GraalError.shouldNotReachHere("unsupported vector sign extend (" + fromBits + " bit -> " + toBits + " bit)");
            } else {
                return super.emitSignExtend(inputVal, fromBits, toBits);
            }
        }
    }

    @Override
    public Value emitZeroExtend(Value inputVal, int fromBits, int toBits) {
        if (fromBits == toBits) {
            return inputVal;
        } else {
            final AMD64Kind inputKind = (AMD64Kind) inputVal.getPlatformKind();
            final int vectorLength = inputKind.getVectorLength();
            if (vectorLength > 1) {
                // Same table as emitSignExtend using the zero-filling VPMOVZX forms, e.g. 16 to 64
                // bits uses VPMOVZXWQ.
                assert inputKind.getScalar().getSizeInBytes() * 8 == fromBits;
                switch (toBits) {
                    case 16:
                        switch (fromBits) {
                            case 8:
                                return emitVexUnaryOfKind(AVXKind.getAVXKind(AMD64Kind.WORD, vectorLength), AMD64Assembler.VexRMOp.VPMOVZXBW, inputVal);
                        }
                        break;
                    case 32:
                        switch (fromBits) {
                            case 8:
                                return emitVexUnaryOfKind(AVXKind.getAVXKind(AMD64Kind.DWORD, vectorLength), AMD64Assembler.VexRMOp.VPMOVZXBD, inputVal);
                            case 16:
                                return emitVexUnaryOfKind(AVXKind.getAVXKind(AMD64Kind.DWORD, vectorLength), AMD64Assembler.VexRMOp.VPMOVZXWD, inputVal);
                        }
                        break;
                    case 64:
                        switch (fromBits) {
                            case 8:
                                return emitVexUnaryOfKind(AVXKind.getAVXKind(AMD64Kind.QWORD, vectorLength), AMD64Assembler.VexRMOp.VPMOVZXBQ, inputVal);
                            case 16:
                                return emitVexUnaryOfKind(AVXKind.getAVXKind(AMD64Kind.QWORD, vectorLength), AMD64Assembler.VexRMOp.VPMOVZXWQ, inputVal);
                            case 32:
                                return emitVexUnaryOfKind(AVXKind.getAVXKind(AMD64Kind.QWORD, vectorLength), AMD64Assembler.VexRMOp.VPMOVZXDQ, inputVal);
                        }
                        break;
                }
                throw GraalError.shouldNotReachHere("unsupported vector zero extend (" + fromBits + " bit -> " + toBits + " bit)");
            } else {
                return super.emitZeroExtend(inputVal, fromBits, toBits);
            }
        }
    }

    /**
     * Narrows every element within each 128-bit lane, keeping its low bits, and leaves the
     * narrowed elements packed at the bottom of that lane. None of these shuffles moves data
     * across 128-bit lanes, so callers with YMM or ZMM inputs must compact the lanes themselves.
     */
    private AllocatableValue emitNarrowShuffle(ValueKind<?> kind, int fromBits, int toBits, AllocatableValue inputVal) {
        Variable result = getLIRGen().newVariable(kind);
        switch (toBits) {
            case 16: {
                switch (fromBits) {
                    case 32: {
                        // Narrowing 32-bit to 16-bit elements takes three shuffles with the same
                        // selector: VPSHUFLW on the low four words, VPSHUFHW on the high four
                        // words, then a dword shuffle; each step writes a fresh variable.
                        Variable temp1 = getLIRGen().newVariable(kind);
                        Variable temp2 = getLIRGen().newVariable(kind);
                        int selector = 8;

                        getLIRGen().append(new ShuffleWordOp(VexRMIOp.VPSHUFLW, temp1, inputVal, selector));
                        getLIRGen().append(new ShuffleWordOp(VexRMIOp.VPSHUFHW, temp2, temp1, selector));
                        getLIRGen().append(new ShuffleWordOp(VexRMIOp.VPSHUFD, result, temp2, selector));
                        return result;
                    }
                    case 64: {
                        // For 64-bit to 16-bit elements a dword shuffle runs first and a low-word
                        // shuffle second.
                        Variable temp = getLIRGen().newVariable(kind);
                        int selector = 8;
                        getLIRGen().append(new ShuffleWordOp(VexRMIOp.VPSHUFD, temp, inputVal, selector));
                        getLIRGen().append(new ShuffleWordOp(VexRMIOp.VPSHUFLW, result, temp, selector));
                        return result;
                    }
                }
                break;
            }
            case 32: {
                // The only narrowing to 32 bits is from 64 bits, done with a single dword shuffle.
                assert fromBits == 64;
                int selector = 8;
                getLIRGen().append(new ShuffleWordOp(VexRMIOp.VPSHUFD, result, inputVal, selector));
                return result;
            }
        }

        // Reached only for toBits of 8, or for 16 from widths other than 32 and 64; those cases
        // use a general byte shuffle whose selector is built below.
        assert fromBits % 8 == 0 && toBits % 8 == 0;
        final int fromBytes = fromBits / 8;
        final int toBytes = toBits / 8;

        // The selector is as wide as the register holding the result kind: 16, 32 or 64 bytes.
        final AVXSize size = AVXKind.getRegisterSize((AMD64Kind) kind.getPlatformKind());
        byte[] selector;

        switch(size) {
            case XMM:
                selector = new byte[16];
                break;
            case YMM:
                selector = new byte[32];
                break;
            case ZMM:
                selector = new byte[64];
                break;
            default:
                throw GraalError.shouldNotReachHere("Invalid selector register size: " + size);
        }

        // build a byte shuffle that keeps the low bytes of each element
        int total = 0;
        // For each source element in one 128-bit lane (16 / fromBytes of them), the indices of its
        // toBytes low bytes are copied; e.g. 16 to 8 bits gives entries 0, 2, 4, ..., 14 in the
        // first eight slots, and 64 to 8 bits gives 0 and 8.
        for (int i = 0; i < 16 / fromBytes; i++) {
            int cur = i * fromBytes;
            for (int k = 0; k < toBytes; k++) {
                selector[total++] = (byte) cur++;
            }
        }

        // zero the rest of the low 128 bits
        while (total < 16) {
            // For 64 to 8 bits total is 2 after the loop, so slots 2 through 15 receive 0x80.
            selector[total++] = (byte) 0x80;
        }

        // repeat the low 128-bit selector for the upper lanes
        while (total < selector.length) {
            // The right-hand index reads total before the increment, so each slot copies the entry
            // 16 places earlier; because the indices are relative to a lane, every lane narrows
            // its own elements the same way.
            selector[total] = selector[total++ - 16];
        }

        getLIRGen().append(new ConstShuffleBytesOp(result, inputVal, selector));
        return result;
    }

    /**
     * The word index table is loaded as a 16-byte-aligned constant into a vector register of the
     * input's kind, and VPERMW then uses it to place input words into result words. Callers pass
     * 32 entries, one per word of a ZMM register.
     */
    private AllocatableValue emitPermuteWords(AMD64Kind inputKind, LIRKind result, AllocatableValue inputVal, short[] indices) {
        ArrayDataPointerConstant permuteBits = new ArrayDataPointerConstant(indices, 16);

        Variable vectorIdx = getLIRGen().newVariable((ValueKind) LIRKind.value(inputKind));
        getLIRGen().append(new AMD64VectorMove.MoveFromArrayConstOp(vectorIdx, permuteBits));

        Variable dst = getLIRGen().newVariable(result);
        getLIRGen().append(new AVXBinaryOp(AMD64Assembler.VexRVMOp.VPERMW, AVXKind.getRegisterSize(inputKind), dst, vectorIdx, inputVal));
        return dst;
    }

    /**
     * The constant is first materialized in a general register of its own Java kind, then
     * MaskMoveOp moves it into tmpReg; tmpReg itself is returned so callers can use it as the
     * opmask.
     */
    private Value emitStoreConstantToVector(AllocatableValue tmpReg, AMD64Kind vectorKind, JavaConstant add) {
        LIRKind primTy = LIRKind.fromJavaKind(getArchitecture(), add.getJavaKind());
        Variable addReg = getLIRGen().newVariable((ValueKind) primTy);
        getLIRGen().append(new AMD64Move.MoveFromConstOp(addReg, add));

        // move the constant into the mask register
        getLIRGen().append(new MaskRegisterMove.MaskMoveOp(vectorKind, tmpReg, addReg));
        return tmpReg;
    }

    private Value emitRegisterConstant(Register register, AMD64Kind vectorKind, JavaConstant add) {
        // Pins the constant into a given physical register; emitGather uses this for k1.
        return emitStoreConstantToVector(register.asValue((ValueKind) LIRKind.value(vectorKind)), vectorKind, add);
    }

    private Value emitConstantIntoVariable(AMD64Kind vectorKind, JavaConstant add) {
        // Same as emitRegisterConstant, but into a fresh variable that the register allocator
        // places.
        Variable tmpReg = getLIRGen().newVariable((ValueKind) LIRKind.value(vectorKind));
        return emitStoreConstantToVector(tmpReg, vectorKind, add);
    }

    /** Compresses the dwords selected by mask into the low part of the result. */
    private Value emitCompressMask(AVXSize regSize, LIRKind type, AllocatableValue result, short mask) {
        // The 16-bit mask has one bit per dword of a ZMM register; it is placed in a MASK16
        // variable, and VPCOMPRESSD packs the dwords whose bits are set into the low end of dst,
        // in order.
        JavaConstant add = JavaConstant.forShort(mask);
        Value k1Mask = emitConstantIntoVariable(AMD64Kind.MASK16, add);
        Variable dst = getLIRGen().newVariable((ValueKind) type);
        getLIRGen().append(new MaskedVexMoveOp(VexMROp.VPCOMPRESSD, regSize, dst, result, asAllocatable(k1Mask), /* merge */1));
        return dst;
    }

    @Override
    public Value emitNarrow(Value inputVal, int bits) {
        // Vector narrowing keeps the lane count and truncates each element to bits. The input's
        // register size picks the strategy: one in-lane shuffle for XMM, a shuffle plus a qword
        // permute for YMM, and a compress or word permute for ZMM.
        final AMD64Kind inputKind = (AMD64Kind) inputVal.getPlatformKind();
        final int vectorLength = inputKind.getVectorLength();
        if (vectorLength > 1) {
            final int inputBits = inputKind.getScalar().getSizeInBytes() * Byte.SIZE;
            // Narrowing to the current element width is a no-op that returns the input.
            if (inputBits == bits) {
                return inputVal;
            } else {
                assert inputBits > bits;
                // newKind is the integer kind of the requested width with the same lane count,
                // e.g. 16 DWORD lanes narrowed to 8 bits give 16 BYTE lanes.
                PlatformKind integerKind = getLIRGen().getLIRKindTool().getIntegerKind(bits).getPlatformKind();
                AMD64Kind kind = AVXKind.getAVXKind((AMD64Kind) integerKind, vectorLength);
                LIRKind newKind = LIRKind.combine(inputVal).changeType(kind);

                AllocatableValue val = asAllocatable(inputVal);
                final AVXSize size = AVXKind.getRegisterSize(inputKind);
                switch(size) {
                    case XMM: {
                        // In an XMM register all elements share one 128-bit lane, so the in-lane
                        // shuffle already packs them.
                        return emitNarrowShuffle(newKind, inputBits, bits, val);
                    }
                    case YMM: {
                    /*
                     * Narrow within each 128-bit lane, then permute the qwords into the low lane
                     * and narrow further if needed.
                     */
                            assert supportsFeature(CPUFeature.AVX2) : "YMM register size requires AVX2 support";

                            // lo keeps the input's YMM kind because the shuffle leaves the
                            // narrowed data at the bottom of each 128-bit half, not yet packed
                            // together.
                            AllocatableValue lo = emitNarrowShuffle(inputVal.getValueKind(), inputBits, bits, val);

                            // Now perm down from qwords towards correct size
                            Variable result = getLIRGen().newVariable(newKind);
                            int selector64 = 8;

                            // VPERMQ can move whole qwords between the two 128-bit halves, which
                            // the in-lane shuffle cannot; here it brings the narrowed qwords down
                            // into result.
                            getLIRGen().append(new ShuffleWordOp(VexRMIOp.VPERMQ, result, lo, selector64));

                            // destSize is the byte size of the narrowed vector: a full 16 bytes
                            // needs nothing more, while 8 bytes (QWORD) or 4 bytes (DWORD) take
                            // one more in-lane shuffle of the permuted result; e.g. 4 qword lanes
                            // narrowed to 16 bits occupy 8 bytes and take the QWORD branch.
                            AVXKind.AVXSize destSize = AVXKind.getDataSize(kind);

                            switch (destSize) {
                                case XMM: {
                                    return result;
                                }
                                case QWORD: {
                                    return emitNarrowShuffle(newKind, 64, 32, result);
                                }
                                case DWORD: {
                                    return emitNarrowShuffle(newKind, 64, 16, result);
                                }
                                default: {
                                    throw GraalError.shouldNotReachHere();
                                }
                            }
                    }
                    case ZMM: {
                            // ZMM narrowing asserts AVX512F, then uses a separate compaction for
                            // each pair of element widths.
                            assert supportsFeature(CPUFeature.AVX512F) : "ZMM register size requires AVX512F support";

                            // begin ZMM based compaction
                            switch (inputBits) {
                            case 16:
                                assert bits == 8;
                                {
                                    // For 16 to 8 bits the in-lane shuffle leaves 8 bytes, two
                                    // dwords, at the bottom of each 128-bit lane; the mask sets
                                    // two bits out of every four, so VPCOMPRESSD keeps dwords 0
                                    // and 1 of each lane and packs them together.
                                    short compress = 0b0011001100110011;
                                    return emitCompressMask(size, newKind, emitNarrowShuffle(inputVal.getValueKind(), inputBits, bits, val), compress);
                                }
                            case 32:
                                if (bits == 8) {
                                    // For 32 to 8 bits each lane holds 4 bytes, one dword, after
                                    // the shuffle; the mask keeps dword 0 of every group of four.
                                    short compress = 0b0001000100010001;
                                    return emitCompressMask(size, newKind, emitNarrowShuffle(inputVal.getValueKind(), inputBits, bits, val), compress);
                                } else {
                                    assert bits == 16;
                                    // For 32 to 16 bits no shuffle is needed: taking even words 0
                                    // through 30 picks the low word of each of the 16 dwords, and
                                    // the trailing zero entries fill the unused upper words.
                                    return emitPermuteWords(inputKind, newKind, val, new short[] { 0, 2, 4, 6, 8, 10, 12, 14,
                                                                                                   16, 18, 20, 22, 24, 26, 28, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
                                }
                            case 64:
                                switch (bits) {
                                    case 8:
                                        // For 64 to 8 bits the in-lane shuffle leaves each 128-bit
                                        // lane's two narrowed bytes in its first word; the table
                                        // starts with words 0, 8, 16 and 24, the first word of
                                        // each lane.
                                        return emitPermuteWords(inputKind, newKind, emitNarrowShuffle(inputVal.getValueKind(), inputBits, bits, val), new short[] { 0, 8, 16, 24, 32, 40, 48, 56,
                                                                                                                                                                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
                                    case 16:
                                        // For 64 to 16 bits, words 0, 4, ..., 28 are the low words
                                        // of the 8 qwords.
                                        return emitPermuteWords(inputKind, newKind, val, new short[] { 0, 4, 8, 12, 16, 20, 24, 28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
                                    case 32:
                                        // For 64 to 32 bits the mask sets every other bit, keeping
                                        // the even dwords, which are the low halves of the qwords,
                                        // and compressing them to the bottom.
                                        return emitCompressMask(size, newKind, val, (short) 0b0101010101010101);
                                    default:
                                        throw GraalError.shouldNotReachHere();
                                }
                            default:
                                throw GraalError.shouldNotReachHere();
                            }

                    }
                    default:
                        // Register sizes other than XMM, YMM and ZMM fail here.
                        throw GraalError.shouldNotReachHere("Invalid AVX register size for narrowing instruction: " + size);
                }
            }
        } else {
            return super.emitNarrow(inputVal, bits);
        }
    }

    /**
     * The move is picked by element kind and width: float and double vectors use unaligned packed
     * moves, and integer vectors narrower than a register use VMOVQ or VMOVD so that only their
     * bytes are read, e.g. a vector of 4 bytes has DWORD data size and loads with VMOVD. Wider
     * integer vectors use VMOVDQU32.
     */
    private Variable emitVectorLoad(LIRKind t, Value address, LIRFrameState state) {
        AMD64Kind kind = (AMD64Kind) t.getPlatformKind();
        // The address value is turned into an AMD64 addressing mode before the load op is built.
        final AMD64AddressValue loadAddress = getAMD64LIRGen().asAddressValue(address);
        Variable result = getLIRGen().newVariable(t);
        AMD64Assembler.VexMoveOp op;
        switch (kind.getScalar()) {
            case SINGLE:
                op = AMD64Assembler.VexMoveOp.VMOVUPS;
                break;
            case DOUBLE:
                op = AMD64Assembler.VexMoveOp.VMOVUPD;
                break;
            default:
                switch (AVXKind.getDataSize(kind)) {
                    case QWORD:
                        op = AMD64Assembler.VexMoveOp.VMOVQ;
                        break;
                    case DWORD:
                        op = AMD64Assembler.VexMoveOp.VMOVD;
                        break;
                    default:
                        op = AMD64Assembler.VexMoveOp.VMOVDQU32;
                        break;
                }
                break;
        }
        // The op's size is the register size of the kind, so a 4-byte vector still reports XMM
        // while only 4 bytes are moved.
        getLIRGen().append(new AMD64VectorMove.VectorLoadOp(AVXKind.getRegisterSize(kind), op, result, loadAddress, state));
        return result;
    }

    @Override
    public Variable emitLoad(LIRKind kind, Value address, LIRFrameState state) {
        final AMD64Kind immediateKind = (AMD64Kind) kind.getPlatformKind();
        // Vectors go to emitVectorLoad, XMM scalars get VMOVSS or VMOVSD, and all other kinds,
        // such as integers, use the superclass.
        if (immediateKind.getVectorLength() > 1) {
            return emitVectorLoad(kind, address, state);
        } else {
            if (immediateKind.isXMM()) {
                final AMD64AddressValue loadAddress = getAMD64LIRGen().asAddressValue(address);
                AMD64Assembler.VexMoveOp op;
                switch (immediateKind) {
                    case SINGLE:
                        op = AMD64Assembler.VexMoveOp.VMOVSS;
                        break;
                    case DOUBLE:
                        op = AMD64Assembler.VexMoveOp.VMOVSD;
                        break;
                    default:
                        // Only float and double are handled as XMM scalars; any other XMM scalar
                        // kind ends in GraalError.
                        throw GraalError.shouldNotReachHere();
                }
                Variable result = getLIRGen().newVariable(kind);
                getLIRGen().append(new AMD64VectorMove.VectorLoadOp(AVXSize.XMM, op, result, loadAddress, state));
                return result;
            } else {
                return super.emitLoad(kind, address, state);
            }
        }
    }

    @Override
    protected void emitStoreConst(AMD64Kind kind, AMD64AddressValue address, ConstantValue value, LIRFrameState state) {
        // The shortcut applies only when a zero source exists, the kind is scalar and the constant
        // is its kind's default, e.g. 0.0d or 0; vector constants always take the other branch.
        if (zeroSource != null && kind.getVectorLength() == 1 && value.getConstant().isDefaultForKind()) {
            // store the zero register instead of materializing the default constant
            LIRKind nLirKind;
            // Float kinds are replaced by the integer kind of the same width, DOUBLE by QWORD and
            // SINGLE by DWORD, so emitStore sees a non-XMM kind and stores zeroSource through the
            // superclass at the right width.
            if (kind == AMD64Kind.DOUBLE) {
                nLirKind = LIRKind.value(AMD64Kind.QWORD);
            } else if (kind == AMD64Kind.SINGLE) {
                nLirKind = LIRKind.value(AMD64Kind.DWORD);
            } else {
                nLirKind = LIRKind.value(kind);
            }
            emitStore(nLirKind, address, zeroSource, state);
        } else {
            if (kind.isXMM()) {
                // Other XMM constants, scalar float or vector, are first materialized in a
                // register and then stored through the VEX store path below.
                AllocatableValue val = asAllocatable(value);
                emitStore(kind, address, val, state);
            } else {
                super.emitStoreConst(kind, address, value, state);
            }
        }
    }

    @Override
    protected void emitStore(AMD64Kind kind, AMD64AddressValue address, AllocatableValue val, LIRFrameState state) {
        // The opcode table matches emitVectorLoad, so a load and a store of the same kind move the
        // same number of bytes; scalar SINGLE and DOUBLE use VMOVSS and VMOVSD.
        if (kind.isXMM()) {
            AMD64Assembler.VexMoveOp op;
            if (kind.getVectorLength() > 1) {
                switch (kind.getScalar()) {
                    case SINGLE:
                        op = AMD64Assembler.VexMoveOp.VMOVUPS;
                        break;
                    case DOUBLE:
                        op = AMD64Assembler.VexMoveOp.VMOVUPD;
                        break;
                    default:
                        switch (AVXKind.getDataSize(kind)) {
                            case QWORD:
                                op = AMD64Assembler.VexMoveOp.VMOVQ;
                                break;
                            case DWORD:
                                op = AMD64Assembler.VexMoveOp.VMOVD;
                                break;
                            default:
                                op = AMD64Assembler.VexMoveOp.VMOVDQU32;
                                break;
                        }
                        break;
                }
            } else {
                switch (kind) {
                    case SINGLE:
                        op = AMD64Assembler.VexMoveOp.VMOVSS;
                        break;
                    case DOUBLE:
                        op = AMD64Assembler.VexMoveOp.VMOVSD;
                        break;
                    default:
                        // An XMM scalar that is neither float nor double has no store move and
                        // fails.
                        throw GraalError.shouldNotReachHere();
                }
            }
            getLIRGen().append(new AMD64VectorMove.VectorStoreOp(AVXKind.getRegisterSize(kind), op, address, getLIRGen().asAllocatable(val), state));
        } else {
            super.emitStore(kind, address, val, state);
        }
    }

    @Override
    public void emitCompareOp(AMD64Kind cmpKind, Variable left, Value right) {
        // Float and double compares use the unordered compare forms, which set the flags; right is
        // forced into a register with load, while left is already a Variable. Other kinds go to
        // the superclass.
        if (cmpKind == AMD64Kind.SINGLE) {
            getLIRGen().append(new AMD64VectorCompareOp(VexRMOp.VUCOMISS, left, getLIRGen().load(right)));
        } else if (cmpKind == AMD64Kind.DOUBLE) {
            getLIRGen().append(new AMD64VectorCompareOp(VexRMOp.VUCOMISD, left, getLIRGen().load(right)));
        } else {
            super.emitCompareOp(cmpKind, left, right);
        }
    }

    /**
     * Returns the AMD64 vector kind with the given element kind and lane count, e.g. DWORD and 8
     * give the 256-bit dword kind.
     */
    private static AMD64Kind avxKindOf(PlatformKind kind, int vectorLength) {
        return AVXKind.getAVXKind((AMD64Kind) kind, vectorLength);
    }

    private AMD64 getArchitecture() {
        // Reads the architecture from the LIR generator's target on every call; the isSupported
        // checks and feature sets come from it.
        return (AMD64) getLIRGen().target().arch;
    }

    /**
     * Public feature test, used mostly in assertions that guard the ZMM and AVX-512 paths.
     */
    public boolean supportsFeature(CPUFeature feature) {
        return ((AMD64) getLIRGen().target().arch).getFeatures().contains(feature);
    }

    /**
     * Checks whether a scalar can be broadcast directly: always with AVX2, with plain AVX only for
     * floating point constants, except double constants into an XMM register.
     */
    private boolean canUseVexFloatOp(AMD64Kind kind, Value scalarVal) {
        // With only AVX, a float constant broadcast into YMM returns true, a double constant into
        // XMM returns false, and any non-constant returns false.
        EnumSet<CPUFeature> features = getArchitecture().getFeatures();

        if (features.contains(CPUFeature.AVX2)) {
            return true;
        }

        if (features.contains(CPUFeature.AVX) && LIRValueUtil.isJavaConstant(scalarVal)) {
            if (LIRValueUtil.asJavaConstant(scalarVal).getJavaKind() == JavaKind.Double &&
                            AVXKind.getRegisterSize(kind) == AVXKind.AVXSize.XMM) {
                return false;
            } else {
                return LIRValueUtil.asJavaConstant(scalarVal).getJavaKind().isNumericFloat();
            }
        }

        return false;
    }

    /**
     * Emits a broadcast move from an input scalar value in a register to a vector in another
     * register. The input scalar should be passed as broadcastFrom.
     */
    private void emitBroadcastScalar(final AMD64Kind kind, Variable vecBroadcastTarget, Value broadcastFrom) {
        // kind is the element kind. Integer inputs are first moved from a general register into
        // the low element of a 128-bit register, because the VEX broadcast forms take their source
        // from a vector register or memory; float inputs are broadcast directly.
        ValueKind<?> valKind = broadcastFrom.getValueKind();
        switch (kind) {
            case BYTE: {
                Variable dummy = getLIRGen().newVariable(valKind.changeType(AMD64Kind.V128_BYTE));
                getLIRGen().append(new IntToVectorOp(dummy, getLIRGen().asAllocatable(broadcastFrom)));
                getLIRGen().append(new AVXBroadcastOp(AMD64Assembler.VexRMOp.VPBROADCASTB, AMD64NodeLIRBuilderWrapper.avxSizeOf(vecBroadcastTarget), vecBroadcastTarget, dummy));
                break;
            }
            case WORD: {
                Variable dummy = getLIRGen().newVariable(valKind.changeType(AMD64Kind.V128_WORD));
                getLIRGen().append(new IntToVectorOp(dummy, getLIRGen().asAllocatable(broadcastFrom)));
                getLIRGen().append(new AVXBroadcastOp(AMD64Assembler.VexRMOp.VPBROADCASTW, AMD64NodeLIRBuilderWrapper.avxSizeOf(vecBroadcastTarget), vecBroadcastTarget, dummy));
                break;
            }
            case DWORD: {
                Variable dummy = getLIRGen().newVariable(valKind.changeType(AMD64Kind.V128_DWORD));
                getLIRGen().append(new IntToVectorOp(dummy, getLIRGen().asAllocatable(broadcastFrom)));
                getLIRGen().append(new AVXBroadcastOp(AMD64Assembler.VexRMOp.VPBROADCASTD, AMD64NodeLIRBuilderWrapper.avxSizeOf(vecBroadcastTarget), vecBroadcastTarget, dummy));
                break;
            }
            case QWORD: {
                Variable dummy = getLIRGen().newVariable(valKind.changeType(AMD64Kind.V128_QWORD));
                getLIRGen().append(new LongToVectorOp(dummy, getLIRGen().asAllocatable(broadcastFrom)));
                getLIRGen().append(new AVXBroadcastOp(AMD64Assembler.VexRMOp.VPBROADCASTQ, AMD64NodeLIRBuilderWrapper.avxSizeOf(vecBroadcastTarget), vecBroadcastTarget, dummy));
                break;
            }
            case SINGLE: {
                getLIRGen().append(new AVXBroadcastOp(AMD64Assembler.VexRMOp.VBROADCASTSS, AMD64NodeLIRBuilderWrapper.avxSizeOf(vecBroadcastTarget), vecBroadcastTarget, broadcastFrom));
                break;
            }
            case DOUBLE: {
                final AVXKind.AVXSize size = AMD64NodeLIRBuilderWrapper.avxSizeOf(vecBroadcastTarget);
                if (size == AVXKind.AVXSize.XMM) {
                    // VBROADCASTSD has no XMM destination form, so a double broadcast into XMM
                    // uses VPBROADCASTQ, which copies the same 64 bits.
                    getLIRGen().append(new AVXBroadcastOp(AMD64Assembler.VexRMOp.VPBROADCASTQ, size, vecBroadcastTarget, broadcastFrom));
                } else {
                    getLIRGen().append(new AVXBroadcastOp(AMD64Assembler.VexRMOp.VBROADCASTSD, size, vecBroadcastTarget, broadcastFrom));
                }
                break;
            }
            default:
                throw GraalError.shouldNotReachHere("unexpected element kind: " + kind);
        }
    }

    /**
     * Moves a general-register integer into the low element of a new vector variable:
     * IntToVectorOp for byte, word and dword elements, LongToVectorOp for qwords. sign only
     * decides the variable's kind: the 128-bit kind of the element when true, the full requested
     * kind when false.
     */
    private AllocatableValue emitToVectorRegister(AMD64Kind kind, ValueKind<?> valKind, AllocatableValue from, boolean sign) {
        Variable gprDummy;
        switch (kind.getScalar()) {
            case BYTE: {
                gprDummy = getLIRGen().newVariable(sign ? valKind.changeType(AMD64Kind.V128_BYTE) : valKind.changeType(kind));
                getLIRGen().append(new IntToVectorOp(gprDummy, from));
                break;
            }
            case WORD: {
                gprDummy = getLIRGen().newVariable(sign ? valKind.changeType(AMD64Kind.V128_WORD) : valKind.changeType(kind));
                getLIRGen().append(new IntToVectorOp(gprDummy, from));
                break;
            }
            case DWORD: {
                gprDummy = getLIRGen().newVariable(sign ? valKind.changeType(AMD64Kind.V128_DWORD) : valKind.changeType(kind));
                getLIRGen().append(new IntToVectorOp(gprDummy, from));
                break;
            }
            case QWORD: {
                gprDummy = getLIRGen().newVariable(sign ? valKind.changeType(AMD64Kind.V128_QWORD) : valKind.changeType(kind));
                getLIRGen().append(new LongToVectorOp(gprDummy, from));
                break;
            }
            default:
                throw GraalError.shouldNotReachHere();
        }
        return gprDummy;
    }

    @Override
    public Value emitBroadcast(LIRKind resultKind, Value input) {
        final AMD64Kind kind = (AMD64Kind) resultKind.getPlatformKind();
        // Only a JavaConstant that is its kind's default is cleared this way; any other constant,
        // and every register value, continues to the broadcast paths below.
        if (input instanceof ConstantValue) {
            Constant c = ((ConstantValue) input).getConstant();
            if (c instanceof JavaConstant && ((JavaConstant) c).isDefaultForKind()) {
                // a zero vector is emitted as a register clear
                Variable dummy = getLIRGen().newVariable(resultKind);
                getLIRGen().append(new AMD64VectorClearOp(dummy));
                return dummy;
            }

        }
        // When canUseVexFloatOp holds, one broadcast instruction fills the result; otherwise the
        // sequence below replicates the value across a 128-bit register and, for YMM, copies that
        // into the upper half.
        if (canUseVexFloatOp(kind, input)) {
            Variable result = getLIRGen().newVariable(resultKind);
            emitBroadcastScalar(kind.getScalar(), result, input);
            return result;
        } else {
            Variable result = getLIRGen().newVariable(resultKind);
            AllocatableValue inputVal = asAllocatable(input);
            ValueKind<?> valKind = input.getValueKind();
            AllocatableValue temp;

            // integer scalars are first moved into the low element of an XMM register
            switch (kind.getScalar()) {
                case BYTE:
                case WORD:
                case DWORD:
                case QWORD: {
                    // With sign true, temp is a 128-bit variable of the element kind holding the
                    // scalar in element 0.
                    temp = emitToVectorRegister(kind, valKind, inputVal, true);
                    break;
                }
                case SINGLE:
                case DOUBLE: {
                    // Float and double inputs already sit in XMM registers and are used as they
                    // are.
                    temp = inputVal;
                    break;
                }
                default: {
                    throw GraalError.shouldNotReachHere();
                }
            }

            Variable intermediateResult;
            final AVXSize size = AVXKind.getRegisterSize((AMD64Kind) resultKind.getPlatformKind());
            // For YMM results the shuffle writes a 128-bit variable of the same element type; for
            // other sizes it writes result directly.
            if (size == AVXSize.YMM) {
                AMD64Kind halfKind = AVXKind.changeSize((AMD64Kind) resultKind.getPlatformKind(), AVXSize.XMM);
                intermediateResult = getLIRGen().newVariable(resultKind.changeType(halfKind));
            } else {
                intermediateResult = result;
            }

            // replicate the low element over the 128-bit register
            switch (kind.getScalar()) {
                case BYTE: {
                    // The byte selector is a cleared register, so every selector byte is 0 and
                    // each result byte copies byte 0 of temp.
                    Variable zeroSelector = getLIRGen().newVariable((ValueKind) LIRKind.value(AMD64Kind.V128_BYTE));
                    getLIRGen().append(new AMD64VectorClearOp(zeroSelector));
                    AMD64VectorShuffle.ShuffleBytesOp shuffleBytesOp = new AMD64VectorShuffle.ShuffleBytesOp(intermediateResult, temp, zeroSelector);
                    getLIRGen().append(shuffleBytesOp);
                    break;
                }
                case WORD: {
                    // Repeating byte indices 0 and 1 copies word 0 into all 8 words.
                    byte[] selector = {0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1};
                    getLIRGen().append(new AMD64VectorShuffle.ConstShuffleBytesOp(intermediateResult, temp, selector));
                    break;
                }
                case DWORD: {
                    // Indices 0 to 3 repeated four times copy dword 0 into all 4 dwords; the qword
                    // case below repeats 0 to 7 twice.
                    byte[] selector = {0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3};
                    getLIRGen().append(new ConstShuffleBytesOp(intermediateResult, temp, selector));
                    break;
                }
                case QWORD: {
                    byte[] selector = {0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7};
                    getLIRGen().append(new ConstShuffleBytesOp(intermediateResult, temp, selector));
                    break;
                }
                case SINGLE:
                case DOUBLE: {
                    int selector = 0;
                    // With temp as both sources and selector 0, every float or double lane is
                    // filled from element 0 of temp.
                    getLIRGen().append(new ShuffleFloatOp(intermediateResult, temp, temp, selector));
                    break;
                }
                default: {
                    throw GraalError.shouldNotReachHere();
                }
            }

            // for YMM, copy the low 128 bits into the upper half as well
            if (size == AVXSize.YMM) {
                int selector = 1;
                // Insert128Op takes intermediateResult as both sources with selector 1, placing a
                // copy in the upper 128 bits while the lower half already holds it, which
                // completes the 256-bit broadcast.
                getLIRGen().append(new Insert128Op(result, intermediateResult, intermediateResult, selector));
            }

            return result;
        }
    }

    /**
     * Creates a byte shuffle selector that reverses the bytes within each element of the given
     * stride.
     */
    public static byte[] createReverseSelector(int stride, int vectorSize) {
        // Builds a byte-shuffle selector of vectorSize entries that reverses byte order within
        // every stride-byte element; e.g. stride 4 and vectorSize 8 give 3, 2, 1, 0, 7, 6, 5, 4.
        // If vectorSize is not a multiple of stride, the trailing entries stay 0.
        byte[] sel = new byte[vectorSize];

        int count = 0;
        for (int i = 0; i < vectorSize / stride; i++) {
            int ptr = stride - 1;

            while (ptr >= 0) {
                sel[count++] = (byte) (ptr + i * stride);
                ptr--;
            }
        }

        return sel;
    }

    /**
     * Pads a byte selector to the given length, setting the added entries to 0xFF.
     */
    public static byte[] padByteArray(byte[] indexes, int truncIfXMM) {
        // Returns the input array itself when it already has at least truncIfXMM entries;
        // otherwise returns a copy of length truncIfXMM, e.g. 4 entries padded to 8 keep the 4
        // values and gain four 0xFF bytes.
        byte[] result = indexes;
        if (truncIfXMM > indexes.length) {
            int cutoff = indexes.length;
            result = Arrays.copyOf(indexes, truncIfXMM);
            for (int i = cutoff; i < result.length; i++) {
                result[i] = (byte) 0xFF;
            }
        }
        return result;
    }

    @Override
    public Value emitScalarToVector(LIRKind resultKind, Value input) {
        // Integer scalars are moved into element 0 of a variable of the full result kind (sign
        // false); float and double inputs are not implemented and fail.
        final AMD64Kind kind = (AMD64Kind) resultKind.getPlatformKind();

        AllocatableValue inputVal = asAllocatable(input);
        ValueKind<?> valKind = input.getValueKind();

        switch (kind.getScalar()) {
            case BYTE: {
                return emitToVectorRegister(kind, valKind, inputVal, false);
            }
            case WORD: {
                return emitToVectorRegister(kind, valKind, inputVal, false);
            }
            case DWORD: {
                return emitToVectorRegister(kind, valKind, inputVal, false);
            }
            case QWORD: {
                return emitToVectorRegister(kind, valKind, inputVal, false);
            }
            case SINGLE:
            case DOUBLE: {
                throw GraalError.unimplemented("single float to vector");
            }
            default: {
                throw GraalError.shouldNotReachHere();
            }
        }
    }

    @Override
    public Value emitSlice(int start, int width, Value from) {
        PlatformKind kind = from.getPlatformKind();
        final AMD64Kind inputKind = (AMD64Kind) kind;
        // start and width count lanes, not bytes; e.g. start 2 and width 2 on an 8-lane kind cover
        // lanes 2 and 3.
        assert 0 <= start && start + width <= inputKind.getVectorLength(): "vector cut out of bounds: " + inputKind + "[" + start + ".." + (start + width - 1) + "]";

        // A width of 1 extracts a single element into a scalar register; wider slices produce a
        // narrower vector.
        if (width == 1) {
            // first, compute the register type to extract into
            AMD64Kind scalar = inputKind.getScalar();

            // bytes and words are extracted into 32-bit registers
            AMD64Kind lirStackTy = scalar;
            // Byte and word lanes are extracted into a DWORD-kind result, so the scalar comes back
            // as a 32-bit value.
            if (lirStackTy == AMD64Kind.BYTE || lirStackTy == AMD64Kind.WORD) {
                lirStackTy = AMD64Kind.DWORD;
            }

            ValueKind resultKind = getLIRGen().toRegisterKind(from.getValueKind(LIRKind.class).changeType(lirStackTy));
            Variable result = getLIRGen().newVariable(resultKind);

            AllocatableValue fromVal = getLIRGen().asAllocatable(from);
            // elements outside the low 128 bits are first moved down by extracting their 128-bit lane
            int bkOffset = (start / (16 / scalar.getSizeInBytes()));

            // bkOffset is the 128-bit lane holding the element, start divided by elements per
            // lane; e.g. a V256_DWORD with start 6 has 4 dwords per lane, so lane 1 is extracted
            // and start becomes 6 % 4 = 2. Elements in lane 0 skip this extract.
            if (bkOffset > 0) {
                AllocatableValue backup = getLIRGen().newVariable(fromVal.getValueKind());
                getLIRGen().append(new Extract128Op(backup, fromVal, bkOffset));

                int backupIndex = start % (16 / scalar.getSizeInBytes());
                start = backupIndex;
                fromVal = backup;
            }

            switch (inputKind.getScalar()) {
                case BYTE:
                    // Once rebased, start must lie within one 128-bit lane: below 16 bytes, 8
                    // words, 4 dwords or 2 qwords; GraalError.guarantee enforces this even when
                    // assertions are off.
                    GraalError.guarantee(start < 16, "unsupported vector cut operation %d", start);
                    getLIRGen().append(new ExtractByteOp(result, fromVal, start));
                    break;
                case WORD:
                    GraalError.guarantee(start < 8, "unsupported vector cut operation %d", start);
                    getLIRGen().append(new ExtractShortOp(result, fromVal, start));
                    break;
                case DWORD:
                    GraalError.guarantee(start < 4, "unsupported vector cut operation %d", start);
                    getLIRGen().append(new ExtractIntOp(result, fromVal, start));
                    break;
                case QWORD:
                    GraalError.guarantee(start < 2, "unsupported vector cut operation with offset %d", start);
                    getLIRGen().append(new ExtractLongOp(result, fromVal, start));
                    break;
                case SINGLE:
                case DOUBLE:
                    // Element 0 of a float vector already sits where a scalar float is read, so a
                    // CastValue relabels the register without an instruction.
                    if (start == 0) {
                        return new CastValue(resultKind, fromVal);
                    }

                    assert inputKind.getScalar() == AMD64Kind.SINGLE && start < 4 ||
                           inputKind.getScalar() == AMD64Kind.DOUBLE && start < 2;
                    // Otherwise ShuffleFloatOp uses start as its selector to move the element into
                    // position 0; the assert limits start to 4 floats or 2 doubles per lane.
                    getLIRGen().append(new ShuffleFloatOp(result, fromVal, fromVal, start));
                    break;
                default:
                    throw GraalError.shouldNotReachHere();
            }
            return result;
        } else {
            assert width > 1;
            // newKind has width lanes of the same element kind and avxLength is its size in bits;
            // e.g. 4 BYTE lanes give 32 bits.
            AMD64Kind newKind = avxKindOf(inputKind.getScalar(), width);
            final int avxLength = newKind.getSizeInBytes() * Byte.SIZE;

            // If neither kind nor start changes, the input is returned as is; a start of 0 with a
            // smaller kind just reinterprets the low part of the same register.
            if ((inputKind != newKind) || (start != 0)) {
                ValueKind resultKind = from.getValueKind().changeType(newKind);

                if (start == 0) {
                    return new CastValue(resultKind, getLIRGen().asAllocatable(from));
                }

                Variable result = getLIRGen().newVariable(resultKind);
                // Slices must start on a multiple of their own width, so offset counts whole
                // slices; e.g. start 8 with width 4 gives offset 2.
                assert start % width == 0;
                int offset = start / width;
                switch (avxLength) {
                    case 32:
                    case 64: {
                            int selector;
                            if (avxLength == 64) {
                                // moves dwords 2 and 3 into the low qword
                                assert offset == 1 : "invalid selector: " + offset;
                                selector = 14;
                            } else {
                                // For 32-bit slices the selector is the offset itself, naming the
                                // dword moved into position 0; e.g. 4 bytes starting at byte 8
                                // give selector 2 and bring dword 2 down.
                                assert(1 <= offset && offset <= 3);
                                selector = offset;
                            }

                            getLIRGen().append(new ShuffleWordOp(VexRMIOp.VPSHUFD, result, getLIRGen().asAllocatable(from), selector));
                            return result;
                        }
                    case 128: {
                            // 128-bit slices take the offset as the 128-bit lane to extract; e.g.
                            // lanes 4 to 7 of a 256-bit dword vector give offset 1.
                            getLIRGen().append(new Extract128Op(result, getLIRGen().asAllocatable(from), offset));
                            return result;
                        }
                    case 256: {
                            assert supportsFeature(CPUFeature.AVX512F) : "AVX-512 support required for 256 bit vector cut";
                            // 256-bit slices come from a 512-bit register, with the offset
                            // selecting its half.
                            getLIRGen().append(new Extract256Op(result, getLIRGen().asAllocatable(from), offset));
                            return result;
                        }
                    default: {
                        // Other slice sizes, such as 16 bits, are not handled.
                        throw GraalError.shouldNotReachHere("unsupported vector cut: old kind " + inputKind + ", new kind " + newKind + ", offset " + start + ", length " + width);
                    }
                }
            } else {
                return from;
            }

        }
    }

    @Override
    public Value emitVectorEquals(Value inputVal, Value aVal) {
        // element-wise equality compare of both inputs
        if (AVXKind.getRegisterSize(inputVal) == AVXSize.ZMM) {
            // For ZMM inputs the compare yields an opmask, and emitAllOnesMask expands it back
            // into a vector whose equal lanes are all ones, so callers get the same vector-mask
            // shape as from the VPCMPEQ path.
            AllocatableValue dummy = emitMaskEqualsZmm(inputVal, aVal);
            return emitAllOnesMask((AMD64Kind) aVal.getPlatformKind(), dummy);
        }

        // The result has aVal's kind, and the VPCMPEQ forms set each lane to all ones where the
        // inputs are equal and to zero elsewhere. Float and double lanes are not handled and fail.
        Variable result = getLIRGen().newVariable(aVal.getValueKind());
        AllocatableValue inputLeft = getLIRGen().asAllocatable(inputVal);
        AllocatableValue inputRight = getLIRGen().asAllocatable(aVal);
        switch (((AMD64Kind) aVal.getPlatformKind()).getScalar()) {
            case BYTE: {

                getLIRGen().append(new AVXBinaryOp(AMD64Assembler.VexRVMOp.VPCMPEQB, AMD64NodeLIRBuilderWrapper.avxSizeOf(result), result, inputLeft, inputRight));
                break;
            }
            case WORD: {
                getLIRGen().append(new AVXBinaryOp(AMD64Assembler.VexRVMOp.VPCMPEQW, AMD64NodeLIRBuilderWrapper.avxSizeOf(result), result, inputLeft, inputRight));
                break;
            }
            case DWORD: {
                getLIRGen().append(new AVXBinaryOp(AMD64Assembler.VexRVMOp.VPCMPEQD, AMD64NodeLIRBuilderWrapper.avxSizeOf(result), result, inputLeft, inputRight));
                break;
            }
            case QWORD: {
                getLIRGen().append(new AVXBinaryOp(AMD64Assembler.VexRVMOp.VPCMPEQQ, AMD64NodeLIRBuilderWrapper.avxSizeOf(result), result, inputLeft, inputRight));
                break;
            }
            default:
                throw GraalError.shouldNotReachHere("unexpected element kind: " + aVal.getPlatformKind());
        }

        return result;
    }

    public AllocatableValue emitMaskEqualsZmm(Value leftInput, Value rightInput) {
        // Always compares at ZMM size; the opmask kind has one bit per lane, so 64 byte lanes need
        // MASK64 and 8 qword lanes need MASK8.
        assert supportsFeature(CPUFeature.AVX512F) : "ZMM register size requires AVX512F support";

        AllocatableValue inputLeft = asAllocatable(leftInput);
        AllocatableValue inputRight = asAllocatable(rightInput);
        Variable result;
        switch (((AMD64Kind) rightInput.getPlatformKind()).getScalar()) {
            case BYTE: {
                result = getLIRGen().newVariable((ValueKind) LIRKind.value(AMD64Kind.MASK64));
                getLIRGen().append(new AMD64VectorBinary.AVXBinaryOp(AMD64Assembler.VexRVMOp.VPCMPEQB_AVX512, AVXSize.ZMM, result, inputLeft, inputRight));
                break;
            }
            case WORD: {
                result = getLIRGen().newVariable((ValueKind) LIRKind.value(AMD64Kind.MASK32));
                getLIRGen().append(new AVXBinaryOp(AMD64Assembler.VexRVMOp.VPCMPEQW_AVX512, AVXSize.ZMM, result, inputLeft, inputRight));
                break;
            }
            case DWORD: {
                result = getLIRGen().newVariable((ValueKind) LIRKind.value(AMD64Kind.MASK16));
                getLIRGen().append(new AVXBinaryOp(AMD64Assembler.VexRVMOp.VPCMPEQD_AVX512, AVXSize.ZMM, result, inputLeft, inputRight));
                break;
            }
            case QWORD: {
                result = getLIRGen().newVariable((ValueKind) LIRKind.value(AMD64Kind.MASK8));
                getLIRGen().append(new AVXBinaryOp(AMD64Assembler.VexRVMOp.VPCMPEQQ_AVX512, AVXSize.ZMM, result, inputLeft, inputRight));
                break;
            }
            default:
                throw GraalError.shouldNotReachHere("unexpected element kind: " + rightInput.getPlatformKind());
        }

        return result;
    }

    public Value emitAllOnesMask(AMD64Kind kind, AllocatableValue vec2m) {
        assert supportsFeature(CPUFeature.AVX512F) : "ZMM register size requires AVX512F support";
        /*
         * Broadcasts all-ones into the elements selected by the opmask vec2m.
         */
        LIRKind vecKind = LIRKind.value(kind);
        Variable maskReg = getLIRGen().newVariable((ValueKind) vecKind);
        switch (kind.getScalar()) {
            case BYTE: {
                // The all-ones constant is emitted through emitJavaConstant with the lane's width,
                // e.g. 0xFF for bytes and 0xFFFF for words.
                Value allOnesMask = getLIRGen().emitJavaConstant(JavaConstant.forByte((byte) 0xFF));
                getLIRGen().append(new AMD64VectorUnary.AVXBroadcastOp(AMD64Assembler.VexRMOp.VPBROADCASTB, AVXSize.ZMM, maskReg, allOnesMask, vec2m, 1, 0));
                break;
            }
            case WORD: {
                Value allOnesMask = getLIRGen().emitJavaConstant(JavaConstant.forShort((short) 0xFFFF));
                getLIRGen().append(new AMD64VectorUnary.AVXBroadcastOp(AMD64Assembler.VexRMOp.VPBROADCASTW, AVXSize.ZMM, maskReg, allOnesMask, vec2m, 1, 0));
                break;
            }
            // Float and double kinds reuse the dword and qword broadcasts, because an all-ones
            // lane is the same bit pattern whatever the element type.
            case DWORD:
            case SINGLE: {
                Value allOnesMask = getLIRGen().emitJavaConstant(JavaConstant.forInt(0xFFFFFFFF));
                getLIRGen().append(new AMD64VectorUnary.AVXBroadcastOp(AMD64Assembler.VexRMOp.VPBROADCASTD, AVXSize.ZMM, maskReg, allOnesMask, vec2m, 1, 0));
                break;
            }
            case QWORD:
            case DOUBLE: {
                long allOnesBis = 0xFFFFFFFFFFFFFFFFL;
                Value allOnesMask = getLIRGen().emitJavaConstant(JavaConstant.forLong(allOnesBis));
                getLIRGen().append(new AMD64VectorUnary.AVXBroadcastOp(AMD64Assembler.VexRMOp.VPBROADCASTQ, AVXSize.ZMM, maskReg, allOnesMask, vec2m, 1, 0));
                break;
            }
            default:
                throw GraalError.shouldNotReachHere("unexpected element kind: " + kind.getScalar());
        }
        return maskReg;
    }

    /**
     * Dispatches on the canonical condition: EQ on integer lanes reuses emitMaskEqualsZmm, BT uses
     * the unsigned VPCMPU compares, and everything else is LT on integer lanes or any condition on
     * float lanes. The mask kind has one bit per lane of a full ZMM register for each element
     * width.
     */
    public AllocatableValue emitMaskCompare(CanonicalCondition condition, Value inputLeft, Value inputRight, boolean unorderedIsTrue) {
        // compares into an AVX-512 opmask register
        if (condition == CanonicalCondition.EQ) {
            AMD64Kind kind = (AMD64Kind) inputRight.getPlatformKind();
            AMD64Kind scalar = kind.getScalar();
            if (scalar.isInteger()) {
                return emitMaskEqualsZmm(inputLeft, inputRight);
            }
        }

        AllocatableValue inputLeftRight = getLIRGen().asAllocatable(inputLeft);
        AllocatableValue inputRightRight = getLIRGen().asAllocatable(inputRight);
        // avxSize follows the left input, so the compares below run at the input's own width,
        // unlike the integer EQ path, which always compares at ZMM size.
        final AVXSize avxSize = AMD64NodeLIRBuilderWrapper.avxSizeOf(inputLeft);

        // unsigned integer comparisons need the AVX-512 VPCMPU instructions
        if (condition == CanonicalCondition.BT) {
            AMD64Kind scalar = ((AMD64Kind) inputRight.getPlatformKind()).getScalar();
            assert scalar.isInteger() : "Unsigned comparison not supported for floating point vector";
            switch (scalar) {
                case BYTE:
                    // Unsigned byte and word compares need AVX512BW, and below ZMM also AVX512VL;
                    // the last argument of VexRvmiInstruction is passed through as its immediate.
                    if (supportsFeature(CPUFeature.AVX512BW) && (avxSize == AVXSize.ZMM || supportsFeature(CPUFeature.AVX512VL))) {
                        Variable result = getLIRGen().newVariable((ValueKind) LIRKind.value(AMD64Kind.MASK64));
                        VexRvmiInstruction vpcmpub = new VexRvmiInstruction(AMD64Assembler.VexRVMIOp.VPCMPUB, avxSize, result, inputLeftRight, inputRightRight,  1);
                        getLIRGen().append(vpcmpub);
                        return result;
                    }
                    throw GraalError.shouldNotReachHere("Unsigned BYTE comparison requires AVX512BW + VL CPU capabilities");
                case WORD:
                    if (supportsFeature(CPUFeature.AVX512BW) && (avxSize == AVXSize.ZMM || supportsFeature(CPUFeature.AVX512VL))) {
                        Variable result = getLIRGen().newVariable((ValueKind) LIRKind.value(AMD64Kind.MASK32));
                        VexRvmiInstruction vpcmpub = new VexRvmiInstruction(AMD64Assembler.VexRVMIOp.VPCMPUW, avxSize, result, inputLeftRight, inputRightRight,  1);
                        getLIRGen().append(vpcmpub);
                        return result;
                    }
                    throw GraalError.shouldNotReachHere("Unsigned WORD comparison requires AVX512BW + VL CPU capabilities");
                case DWORD:
                    // Unsigned dword and qword compares need only AVX512VL below ZMM; each failed
                    // feature test raises GraalError instead of falling back.
                    if (avxSize == AVXSize.ZMM || supportsFeature(CPUFeature.AVX512VL)) {
                        Variable result = getLIRGen().newVariable((ValueKind) LIRKind.value(AMD64Kind.MASK16));
                        VexRvmiInstruction vpcmpub = new VexRvmiInstruction(AMD64Assembler.VexRVMIOp.VPCMPUD, avxSize, result, inputLeftRight, inputRightRight,  1);
                        getLIRGen().append(vpcmpub);
                        return result;
                    }
                    throw GraalError.shouldNotReachHere("Unsigned DWORD comparison requires AVX512VL CPU capabilities");
                case QWORD:
                    if (avxSize == AVXSize.ZMM || supportsFeature(CPUFeature.AVX512VL)) {
                        Variable result = getLIRGen().newVariable((ValueKind) LIRKind.value(AMD64Kind.MASK8));
                        VexRvmiInstruction vpcmpub = new VexRvmiInstruction(AMD64Assembler.VexRVMIOp.VPCMPUQ, avxSize, result, inputLeftRight, inputRightRight,  1);
                        getLIRGen().append(vpcmpub);
                        return result;
                    }
                    throw GraalError.shouldNotReachHere("Unsigned QWORD comparison requires AVX512VL CPU capabilities");
                default:
                    throw GraalError.shouldNotReachHere("unexpected element kind: " + inputRight.getPlatformKind());
            }
        } else {
            // Signed integer lanes support only LT: the operands are swapped so the greater-than
            // compare computes right > left, i.e. left < right. Float lanes instead encode the
            // condition and the unordered flag in the compare predicate.
            assert (condition == CanonicalCondition.LT || !((AMD64Kind) inputRight.getPlatformKind()).getScalar().isInteger());
            switch (((AMD64Kind) inputRight.getPlatformKind()).getScalar()) {
                case BYTE: {
                    Variable result = getLIRGen().newVariable((ValueKind) LIRKind.value(AMD64Kind.MASK64));
                    getLIRGen().append(new AMD64VectorBinary.AVXBinaryOp(AMD64Assembler.VexRVMOp.VPCMPGTB_AVX512, avxSize, result, inputRightRight, inputLeftRight));
                    return result;
                }
                case WORD: {
                    Variable result = getLIRGen().newVariable((ValueKind) LIRKind.value(AMD64Kind.MASK32));
                    getLIRGen().append(new AMD64VectorBinary.AVXBinaryOp(AMD64Assembler.VexRVMOp.VPCMPGTW_AVX512, avxSize, result, inputRightRight, inputLeftRight));
                    return result;
                }
                case DWORD: {
                    Variable result = getLIRGen().newVariable((ValueKind) LIRKind.value(AMD64Kind.MASK16));
                    getLIRGen().append(new AMD64VectorBinary.AVXBinaryOp(AMD64Assembler.VexRVMOp.VPCMPGTD_AVX512, avxSize, result, inputRightRight, inputLeftRight));
                    return result;
                }
                case QWORD: {
                    Variable result = getLIRGen().newVariable((ValueKind) LIRKind.value(AMD64Kind.MASK8));
                    getLIRGen().append(new AMD64VectorBinary.AVXBinaryOp(AMD64Assembler.VexRVMOp.VPCMPGTQ_AVX512, avxSize, result, inputRightRight, inputLeftRight));
                    return result;
                }
                case SINGLE: {
                    Variable result = getLIRGen().newVariable((ValueKind) LIRKind.value(AMD64Kind.MASK16));
                    getLIRGen().append(new AMD64VectorFloatCompareOp(VexFloatCompareOp.VCMPPS_AVX512, avxSize, result, inputLeftRight, inputRightRight,
                                    VexFloatCompareOp.Predicate.getPredicate(condition.asCondition(), unorderedIsTrue)));
                    return result;
                }
                case DOUBLE: {
                    Variable result = getLIRGen().newVariable((ValueKind) LIRKind.value(AMD64Kind.MASK8));
                    getLIRGen().append(new AMD64VectorFloatCompareOp(VexFloatCompareOp.VCMPPD_AVX512, avxSize, result, inputLeftRight, inputRightRight,
                                    VexFloatCompareOp.Predicate.getPredicate(condition.asCondition(), unorderedIsTrue)));
                    return result;
                }
                default:
                    throw GraalError.shouldNotReachHere("unexpected element kind: " + inputRight.getPlatformKind());
            }
        }
    }

    @Override
    public Value emitCompareSelect(CanonicalCondition condition, Value inputLeft, Value inputRight, boolean unorderedIsTrue) {
        // below ZMM and for signed or float conditions the result is a vector mask,
        // otherwise an opmask compare is expanded into a vector
        AMD64Kind rightKind = (AMD64Kind) inputRight.getPlatformKind();
        // Non-BT conditions below ZMM produce a vector mask with VEX compares, typed by the mask
        // kind of the right input; BT and any ZMM input go through emitMaskCompare and are
        // expanded by emitAllOnesMask.
        AVXSize avxSizeOf = AVXKind.getRegisterSize(inputLeft);
        if (condition != CanonicalCondition.BT && avxSizeOf != AVXSize.ZMM) {
            PlatformKind maskKind = AVXKind.getMaskKind(rightKind);
            // result is only written by the non-EQ branches below; integer EQ returns the value
            // built by emitVectorEquals.
            Variable result = getLIRGen().newVariable(inputRight.getValueKind().changeType(maskKind));

            if (condition == CanonicalCondition.EQ) {
                AMD64Kind kind = (AMD64Kind) inputRight.getPlatformKind();
                AMD64Kind scalar = kind.getScalar();
                if (scalar.isInteger()) {
                    return emitVectorEquals(inputLeft, inputRight);
                }
            }

            AllocatableValue inputLeftRight = getLIRGen().asAllocatable(inputLeft);
            AllocatableValue inputRightRight = getLIRGen().asAllocatable(inputRight);
            // As in emitMaskCompare, signed integer lanes support only LT, computed as
            // greater-than with swapped operands; e.g. lanes holding 3 and 5 compare as 5 > 3,
            // setting the lane to all ones.
            assert (condition == CanonicalCondition.LT || !((AMD64Kind) inputRight.getPlatformKind()).getScalar().isInteger());
            switch (((AMD64Kind) inputRight.getPlatformKind()).getScalar()) {
                case BYTE: {
                    getLIRGen().append(new AMD64VectorBinary.AVXBinaryOp(AMD64Assembler.VexRVMOp.VPCMPGTB, AMD64NodeLIRBuilderWrapper.avxSizeOf(result), result, inputRightRight, inputLeftRight));
                    break;
                }
                case WORD: {
                    getLIRGen().append(new AMD64VectorBinary.AVXBinaryOp(AMD64Assembler.VexRVMOp.VPCMPGTW, AMD64NodeLIRBuilderWrapper.avxSizeOf(result), result, inputRightRight, inputLeftRight));
                    break;
                }
                case DWORD: {
                    getLIRGen().append(new AMD64VectorBinary.AVXBinaryOp(AMD64Assembler.VexRVMOp.VPCMPGTD, AMD64NodeLIRBuilderWrapper.avxSizeOf(result), result, inputRightRight, inputLeftRight));
                    break;
                }
                case QWORD: {
                    getLIRGen().append(new AMD64VectorBinary.AVXBinaryOp(AMD64Assembler.VexRVMOp.VPCMPGTQ, AMD64NodeLIRBuilderWrapper.avxSizeOf(result), result, inputRightRight, inputLeftRight));
                    break;
                }
                // Float lanes keep the original operand order and encode the condition, including
                // whether an unordered (NaN) result counts as true, in the predicate.
                case SINGLE: {
                    getLIRGen().append(new AMD64VectorFloatCompareOp(VexFloatCompareOp.VCMPPS, AMD64NodeLIRBuilderWrapper.avxSizeOf(result), result, inputLeftRight, inputRightRight,
                                    VexFloatCompareOp.Predicate.getPredicate(condition.asCondition(), unorderedIsTrue)));
                    break;
                }
                case DOUBLE: {
                    getLIRGen().append(new AMD64VectorFloatCompareOp(VexFloatCompareOp.VCMPPD, AMD64NodeLIRBuilderWrapper.avxSizeOf(result), result, inputLeftRight, inputRightRight,
                                    VexFloatCompareOp.Predicate.getPredicate(condition.asCondition(), unorderedIsTrue)));
                    break;
                }
                default:
                    throw GraalError.shouldNotReachHere("unexpected element kind: " + inputRight.getPlatformKind());
            }

            return result;
        } else {
            AllocatableValue compare = emitMaskCompare(condition, inputLeft, inputRight, unorderedIsTrue);
            return emitAllOnesMask(rightKind, compare);
        }
    }

    @Override
    public Value emitMoveMask(LIRKind resultKind, Value a) {

        // collects the sign bit of each byte into an integer
        Variable dst = getLIRGen().newVariable(resultKind);
        // Each byte of the input contributes its top bit, in byte order, to the integer result;
        // e.g. a 16-byte XMM mask yields a 16-bit value.
        final AVXKind.AVXSize avxSize = AVXKind.getRegisterSize(a);

        AllocatableValue inputLeft = getLIRGen().asAllocatable(a);
        if (avxSize == AVXSize.ZMM) {
            // 512-bit path: collect the bits in a mask register first
            Variable result2k = getLIRGen().newVariable((ValueKind) LIRKind.value(AMD64Kind.MASK64));
            AllocatableValue k = asAllocatable(result2k);
            // VPMOVB2M gathers the 64 byte sign bits of a ZMM register into an opmask, which
            // MaskMoveOp then moves to dst; VPMOVMSKB has no ZMM form.
            AVXUnaryOp op = new AVXUnaryOp(VexRMOp.VPMOVB2M, AVXSize.ZMM, k, inputLeft);
            getLIRGen().append(op);

            // we need to now convert this mask into an integer
            getLIRGen().append(new MaskRegisterMove.MaskMoveOp(AMD64Kind.MASK64, dst, k));
        } else {
            AVXUnaryOp op = new AVXUnaryOp(VexRMOp.VPMOVMSKB, AMD64NodeLIRBuilderWrapper.avxSizeOf(inputLeft), dst, inputLeft);
            getLIRGen().append(op);
        }

        return dst;
    }

    /**
     * Blends two vectors using an AVX-512 opmask register.
     */
    public Variable emitMaskedBlend(Value trueValue, Value falseValue, AllocatableValue mask) {
        // The result takes trueValue's kind and the opcode is picked by element kind; callers in
        // this class pass the value for clear mask bits first and the one for set bits second, as
        // they do for emitVexBlend.
        Variable dst = getLIRGen().newVariable(trueValue.getValueKind());

        VexRVMOp op;
        switch (((AMD64Kind) trueValue.getPlatformKind()).getScalar()) {
            case BYTE:
                op = VexRVMOp.VPBLENDMB;
                break;
            case WORD:
                op = VexRVMOp.VPBLENDMW;
                break;
            case DWORD:
                op = VexRVMOp.VPBLENDMD;
                break;
            case QWORD:
                op = VexRVMOp.VPBLENDMQ;
                break;
            case SINGLE:
                op = VexRVMOp.VBLENDMPS;
                break;
            case DOUBLE:
                op = VexRVMOp.VBLENDMPD;
                break;
            default:
                throw GraalError.shouldNotReachHere("Invalid input kind: " + ((AMD64Kind) trueValue.getPlatformKind()).getScalar());
        }

        getLIRGen().append(new EvexBlendOp(op, AMD64NodeLIRBuilderWrapper.avxSizeOf(trueValue), getLIRGen().asAllocatable(dst), getLIRGen().asAllocatable(trueValue), getLIRGen().asAllocatable(falseValue),
                        getLIRGen().asAllocatable(mask)));

        return dst;
    }

    public Variable emitVexBlend(Value trueValue, Value falseValue, Value mask) {
        final AVXSize avxSize = AMD64NodeLIRBuilderWrapper.avxSizeOf(trueValue);
        if (avxSize == AVXSize.ZMM) {
            // ZMM blends take the mask from an opmask register
            assert (mask instanceof RegisterValue) : "AVX-512/ZMM blend requires mask in opmask register, not " + mask;
            // ZMM blends need the opmask built by the mask compares; the assertion checks that the
            // mask is a register value before the cast.
            return emitMaskedBlend(trueValue, falseValue, (RegisterValue) mask);
        }

        AMD64Kind kind = ((AMD64Kind) trueValue.getPlatformKind()).getScalar();
        Variable result = getLIRGen().newVariable(trueValue.getValueKind());
        // Integer elements of every width use the byte-wise VPBLENDVB, which still blends whole
        // elements because the masks built here set every byte of a chosen lane; float and double
        // use VBLENDVPS and VBLENDVPD.
        VexRVMROp op = VexRVMROp.VPBLENDVB;

        if (kind == AMD64Kind.SINGLE) {
            op = VexRVMROp.VBLENDVPS;
        } else if (kind == AMD64Kind.DOUBLE) {
            op = VexRVMROp.VBLENDVPD;
        }

        getLIRGen().append(new VexBlendOp(op, avxSize, getLIRGen().asAllocatable(result), getLIRGen().asAllocatable(trueValue), getLIRGen().asAllocatable(falseValue), getLIRGen().asAllocatable(mask)));
        return result;
    }

    /**
     * Emits a conditional move on whether (leftVal &amp; rightVal) is zero; vectors are handled
     * element-wise, scalar floats through the integer test move.
     */
    public Variable emitIntegerCondMove(Value leftVal, Value rightVal, Value trueValue, Value falseValue) {
        // scalar floats use the integer test move and a blend
        if (((AMD64Kind) trueValue.getPlatformKind()) == AMD64Kind.SINGLE || ((AMD64Kind) trueValue.getPlatformKind()) == AMD64Kind.DOUBLE) {
            // Scalar float and double values are handled by emitFloatCondMove; the lambda runs the
            // integer test move on the 1 and 0 constants that method supplies.
            return emitFloatCondMove((trueValue2, falseValue2) -> getLIRGen().emitIntegerTestMove(leftVal, rightVal, trueValue2, falseValue2), trueValue, falseValue);
        }

        if (trueValue.getPlatformKind().getVectorLength() == 1) {
            // Non-float scalars return null, leaving the conditional move to the caller.
            return null;
        }
        // compute cmp base result

        Variable left = emitAnd(leftVal, rightVal);

        // now compare against zero
        Variable zero = getLIRGen().newVariable(leftVal.getValueKind());
        // left holds a & b per lane and is compared against this cleared vector of leftVal's kind;
        // lanes where left is zero select trueValue.
        getLIRGen().append(new AMD64VectorClearOp(zero));

        // With AVX512BW and AVX512VL, or whenever either side is ZMM, the opmask compare and EVEX
        // blend are used, and AVX512F is asserted.
        if (supportsFeature(CPUFeature.AVX512BW) && supportsFeature(CPUFeature.AVX512VL) ||
                        AVXKind.getRegisterSize(leftVal) == AVXSize.ZMM ||
                        AVXKind.getRegisterSize(trueValue) == AVXSize.ZMM) {
            assert supportsFeature(CPUFeature.AVX512F);
            AllocatableValue mask = emitMaskCompare(CanonicalCondition.EQ, left, zero, false);
            // falseValue comes first because the blend takes its second value where the mask is
            // set, and set bits mark (a & b) == 0.
            return emitMaskedBlend(falseValue, trueValue, mask);
        }

        Value boolVal = emitCompareSelect(CanonicalCondition.EQ, left, zero, false);
        // The compare yields lanes of leftVal's element width; resizeElements adapts them to
        // trueValue's element width before the blend, e.g. 4 dword mask lanes for 4 qword values
        // are sign-extended to 64 bits.
        boolVal = resizeElements(boolVal, (AMD64Kind) trueValue.getPlatformKind());
        return emitVexBlend(falseValue, trueValue, boolVal);
    }

    public Variable emitCondMoveOfKind(PlatformKind kind, Value leftVal, Value rightVal, Condition condition, boolean unorderedIsTrue, Value trueValue, Value falseValue) {
        // scalar floats use the integer conditional move and a blend
        if (((AMD64Kind) trueValue.getPlatformKind()) == AMD64Kind.SINGLE || ((AMD64Kind) trueValue.getPlatformKind()) == AMD64Kind.DOUBLE) {
            return emitFloatCondMove((trueValue2, falseValue2) -> getLIRGen().emitConditionalMove(kind, leftVal, rightVal, condition, unorderedIsTrue, trueValue2, falseValue2), trueValue, falseValue);
        }

        if (kind.getVectorLength() == 1) {
            return null;
        }

        // canonicalize reduces the condition to one of the canonical EQ, LT or BT plus two flags,
        // which are applied below so only canonical conditions reach the compares.
        CanonicalizedCondition canonicalizedCondition = condition.canonicalize();
        /*
         * Mirror the operands and swap the values as the canonicalized condition requires.
         */
        Value compareLeft = leftVal;
        Value compareRight = rightVal;
        // Mirroring swaps the compare operands, e.g. a condition that canonicalizes to mirrored LT
        // compares right < left.
        if (canonicalizedCondition.mustMirror()) {
            compareLeft = rightVal;
            compareRight = leftVal;
        }

        Value trueVal = trueValue;
        Value falseVal = falseValue;

        // Negation is applied by swapping the selected values instead of inverting the mask, so a
        // negated EQ keeps trueValue in the lanes where the inputs differ.
        if (canonicalizedCondition.mustNegate()) {
            // Swap the values
            trueVal = falseValue;
            falseVal = trueValue;
        }

        // The AVX-512 path decision reads leftVal and trueValue, not the possibly mirrored compare
        // operands.
        if (supportsFeature(CPUFeature.AVX512BW) && supportsFeature(CPUFeature.AVX512VL) ||
                        AVXKind.getRegisterSize(leftVal) == AVXSize.ZMM ||
                        AVXKind.getRegisterSize(trueValue) == AVXSize.ZMM) {
            assert supportsFeature(CPUFeature.AVX512F);
            AllocatableValue mask = emitMaskCompare(canonicalizedCondition.getCanonicalCondition(), compareLeft, compareRight, unorderedIsTrue);
            return emitMaskedBlend(falseVal, trueVal, mask);
        }

        Value boolVal = emitCompareSelect(canonicalizedCondition.getCanonicalCondition(), compareLeft, compareRight, unorderedIsTrue);
        boolVal = resizeElements(boolVal, (AMD64Kind) trueValue.getPlatformKind());
        return emitVexBlend(falseVal, trueVal, boolVal);
    }

    /**
     * Selects 1 or 0 with the given integer conditional move, negates it into an all-ones or zero
     * mask and blends the float values with it.
     */
    public Variable emitFloatCondMove(BiFunction<Value, Value, Variable> integerCond, Value trueValue, Value falseValue) {
        final AMD64Kind fpKind = (AMD64Kind) trueValue.getPlatformKind();
        assert fpKind == AMD64Kind.SINGLE || fpKind == AMD64Kind.DOUBLE : "expected scalar float, not " + fpKind;
        final boolean sp = fpKind == AMD64Kind.SINGLE;
        // The work is done in an integer kind of the float's width: int for SINGLE, long for
        // DOUBLE.
        final LIRKind lirKind = getLIRGen().getValueKind(sp ? JavaKind.Int : JavaKind.Long);

        Value zero = getLIRGen().emitConstant(lirKind, sp ? JavaConstant.INT_0 : JavaConstant.LONG_0);
        Value one = getLIRGen().emitConstant(lirKind, sp ? JavaConstant.INT_1 : JavaConstant.LONG_1);

        // integerCond receives one as the true value and zero as the false value, so cond holds 1
        // when the condition holds and 0 otherwise.
        Variable cond = LIRValueUtil.asVariable(integerCond.apply(one, zero));

        Variable zeroOrFull = getLIRGen().newVariable(lirKind);
        // Negating gives 0 or -1, which has every bit set; the QWORD operand size is used for both
        // widths, and for an int the low 32 bits are still all set.
        getLIRGen().append(new AMD64Unary.MOp(AMD64Assembler.AMD64MOp.NEG, AMD64BaseAssembler.OperandSize.QWORD, zeroOrFull, cond));

        // emitReinterpret moves those bits into an XMM register as SINGLE or DOUBLE, and the blend
        // takes trueValue where the mask's top bit is set; e.g. cond 1 becomes -1, whose sign bit
        // selects trueValue.
        Variable moved = emitVexBlend(falseValue, trueValue, emitReinterpret(getLIRGen().getLIRKindTool().getFloatingKind(fpKind.getSizeInBytes() * Byte.SIZE), zeroOrFull));

        return moved;
    }

    private Value resizeElements(Value boolVal, AMD64Kind kind) {
        // if the element sizes of the boolean result and the target differ, extend or narrow
        AMD64Kind boolResultKind = ((AMD64Kind) boolVal.getPlatformKind());
        // Only element width may differ between mask and target; their lane counts must match.
        assert boolResultKind.getVectorLength() == kind.getVectorLength() : "expected equal lengths, got " + boolResultKind.getVectorLength() + ", " + kind.getVectorLength();
        final int inKind = boolResultKind.getScalar().getSizeInBytes();
        final int resKind = kind.getScalar().getSizeInBytes();

        // Sign extension keeps an all-ones lane all ones and a zero lane zero, e.g. a 16-bit lane
        // of 0xFFFF becomes 0xFFFFFFFF; narrowing keeps the low bits, which are just as uniform.
        if (inKind < resKind) {
            return emitSignExtend(boolVal, inKind * Byte.SIZE, resKind * Byte.SIZE);
        } else if (inKind > resKind) {
            return emitNarrow(boolVal, resKind * Byte.SIZE);
        }

        return boolVal;
    }

    @Override
    public Value emitGather(LIRKind resultKind, Value a, Value b) {

        /*
         * Vector gather from base a with the index vector b.
         */
        Variable result = getLIRGen().newVariable(resultKind);
        // a is the base and b the index vector; both are forced into registers.
        AllocatableValue inputLeftRight = getLIRGen().asAllocatable(a);
        AllocatableValue indexRight = getLIRGen().asAllocatable(b);

        AMD64Kind indexTy = (AMD64Kind) indexRight.getPlatformKind();
        final AMD64Kind indexScalar = indexTy.getScalar();
        final AMD64Kind dstScalar = ((AMD64Kind) resultKind.getPlatformKind()).getScalar();

        // the gather uses the larger of the result and index register sizes
        final AVXKind.AVXSize indexSize = AMD64NodeLIRBuilderWrapper.avxSizeOf(result);
        // indexSize holds the result's register size and baseAddrSize the index vector's, and the
        // gather runs at the larger; e.g. 4 doubles (YMM) gathered with 4 dword indices (XMM) run
        // at YMM with cutDownSize true.
        final AVXKind.AVXSize baseAddrSize = AMD64NodeLIRBuilderWrapper.avxSizeOf(indexRight);
        final boolean cutDownSize = indexSize.getBytes() > baseAddrSize.getBytes();
        final AVXKind.AVXSize gatherSize = cutDownSize ? indexSize : baseAddrSize;

        // At ZMM size the EVEX gathers take an opmask, which is pinned into k1 before each gather:
        // 16 bits of ones for dword and float results, 8 bits for qword and double results.
        if (gatherSize == AVXKind.AVXSize.ZMM) {
            Value gatherMask;
            AMD64Assembler.EvexGatherOp gatherOp;
            if (indexScalar == AMD64Kind.DWORD) {
                switch (dstScalar) {
                    case DWORD:
                        // all-ones mask in k1
                        gatherMask = emitRegisterConstant(AMD64.k1, AMD64Kind.MASK16, JavaConstant.forShort((short) 0xFFFF));
                        gatherOp = AMD64Assembler.EvexGatherOp.VPGATHERDD;
                        break;
                    case QWORD:
                        gatherMask = emitRegisterConstant(AMD64.k1, AMD64Kind.MASK8, JavaConstant.forByte((byte) 0xFF));
                        gatherOp = AMD64Assembler.EvexGatherOp.VPGATHERDQ;
                        break;
                    case SINGLE:
                        gatherMask = emitRegisterConstant(AMD64.k1, AMD64Kind.MASK16, JavaConstant.forShort((short) 0xFFFF));
                        gatherOp = AMD64Assembler.EvexGatherOp.VGATHERDPS;
                        break;
                    case DOUBLE:
                        gatherMask = emitRegisterConstant(AMD64.k1, AMD64Kind.MASK8, JavaConstant.forByte((byte) 0xFF));
                        gatherOp = AMD64Assembler.EvexGatherOp.VGATHERDPD;
                        break;
                    default:
                        throw GraalError.shouldNotReachHere("unsupported vector gather: offset kind " + indexScalar + ", result element kind " + dstScalar);
                }
            } else if (indexScalar == AMD64Kind.QWORD) {
                switch (dstScalar) {
                    case DWORD:
                        gatherMask = emitRegisterConstant(AMD64.k1, AMD64Kind.MASK16, JavaConstant.forShort((short) 0xFFFF));
                        gatherOp = AMD64Assembler.EvexGatherOp.VPGATHERQD;
                        break;
                    case QWORD:
                        gatherMask = emitRegisterConstant(AMD64.k1, AMD64Kind.MASK8, JavaConstant.forByte((byte) 0xFF));
                        gatherOp = AMD64Assembler.EvexGatherOp.VPGATHERQQ;
                        break;
                    case SINGLE:
                        gatherMask = emitRegisterConstant(AMD64.k1, AMD64Kind.MASK16, JavaConstant.forShort((short) 0xFFFF));
                        gatherOp = AMD64Assembler.EvexGatherOp.VGATHERQPS;
                        break;
                    case DOUBLE:
                        gatherMask = emitRegisterConstant(AMD64.k1, AMD64Kind.MASK8, JavaConstant.forByte((byte) 0xFF));
                        gatherOp = AMD64Assembler.EvexGatherOp.VGATHERQPD;
                        break;
                    default:
                        throw GraalError.shouldNotReachHere("unsupported vector gather: offset kind " + indexScalar + ", result element kind " + dstScalar);
                }
            } else {
                throw GraalError.shouldNotReachHere("vector gather offsets must be DWORD or QWORD, got: " + indexScalar);
            }

            getLIRGen().append(new AMD64VectorGather.EvexVectorGatherOp(gatherOp, gatherSize, result, inputLeftRight, indexRight, asAllocatable(gatherMask)));
        } else {
            // build initial all-ones mask in xmm0, as wide as the larger of the result and the index
            ValueKind<?> maskKind = cutDownSize ? resultKind : b.getValueKind();
            // maskKind is whichever of the result kind and index kind is larger, so the mask
            // covers every lane the gather touches.
            AMD64Kind maskPlatformKind = (AMD64Kind) maskKind.getPlatformKind();
            // The VEX gather's write mask is pinned to xmm0 and filled with all ones, in 4-byte or
            // 8-byte lanes matching the mask kind's element width; e.g. V256_DOUBLE gives four
            // 64-bit all-ones lanes.
            RegisterValue gatherWriteMask = AMD64.xmm0.asValue(maskKind);
            VectorConstant mask = VectorConstant.broadcast(maskPlatformKind.getScalar().getSizeInBytes() == 4 ? JavaConstant.forInt(0xffffffff) : JavaConstant.forLong(0xFFFFFFFFFFFFFFFFL), maskPlatformKind.getVectorLength());
            AllocatableValue gatherMask = gatherWriteMask;

            getLIRGen().append(new AllOnesLoadOp(gatherMask, mask));
            AMD64Assembler.VexGatherOp gatherOp;
            if (indexScalar == AMD64Kind.DWORD) {
                switch (dstScalar) {
                    case DWORD:
                        gatherOp = AMD64Assembler.VexGatherOp.VPGATHERDD;
                        break;
                    case QWORD:
                        gatherOp = AMD64Assembler.VexGatherOp.VPGATHERDQ;
                        break;
                    case SINGLE:
                        gatherOp = AMD64Assembler.VexGatherOp.VGATHERDPS;
                        break;
                    case DOUBLE:
                        gatherOp = AMD64Assembler.VexGatherOp.VGATHERDPD;
                        break;
                    default:
                        throw GraalError.shouldNotReachHere("unsupported vector gather: offset kind " + indexScalar + ", result element kind " + dstScalar);
                }
            } else if (indexScalar == AMD64Kind.QWORD) {
                switch (dstScalar) {
                    case DWORD:
                        gatherOp = AMD64Assembler.VexGatherOp.VPGATHERQD;
                        break;
                    case QWORD:
                        gatherOp = AMD64Assembler.VexGatherOp.VPGATHERQQ;
                        break;
                    case SINGLE:
                        gatherOp = AMD64Assembler.VexGatherOp.VGATHERQPS;
                        break;
                    case DOUBLE:
                        gatherOp = AMD64Assembler.VexGatherOp.VGATHERQPD;
                        break;
                    default:
                        throw GraalError.shouldNotReachHere("unsupported vector gather: offset kind " + indexScalar + ", result element kind " + dstScalar);
                }
            } else {
                // Gathers accept only dword or qword indices.
                throw GraalError.shouldNotReachHere("vector gather offsets must be DWORD or QWORD, got: " + indexScalar);
            }

            // The op names xmm0 as its mask operand, the register the all-ones load just wrote.
            getLIRGen().append(new AMD64VectorGather.VexVectorGatherOp(gatherOp, gatherSize, result, inputLeftRight, indexRight, gatherWriteMask));
        }

        return result;

    }

    @Override
    public Value emitConcat(LIRKind resultKind, Value a, Value b) {

        // concatenates two XMM values, or two YMM values with AVX-512, into one register
        AllocatableValue dst = getLIRGen().asAllocatable(getLIRGen().newVariable(resultKind));
        // Two 16-byte sources are joined with Insert128Op, a supplying the low 128 bits and b
        // inserted as lane 1; two 32-byte sources need AVX512F and use Insert256Op the same way.
        // Any other pair, such as mismatched sizes, fails.
        Value src1 = getLIRGen().asAllocatable(a);
        Value src2 = getLIRGen().asAllocatable(b);

        int src1Size = src1.getPlatformKind().getSizeInBytes();
        int src2Size = src2.getPlatformKind().getSizeInBytes();

        if (src1Size == AVXSize.XMM.getBytes() && src2Size == AVXSize.XMM.getBytes()) {
            getLIRGen().append(new AMD64VectorShuffle.Insert128Op(dst, getLIRGen().asAllocatable(src1), getLIRGen().asAllocatable(src2), 1));
        } else {
            if (supportsFeature(CPUFeature.AVX512F) && src1Size == AVXSize.YMM.getBytes() && src2Size == AVXSize.YMM.getBytes()) {
                getLIRGen().append(new AMD64VectorShuffle.Insert256Op(dst, getLIRGen().asAllocatable(src1), getLIRGen().asAllocatable(src2), 1));
            } else {
                throw GraalError.unimplemented("concatenation not yet supported " + src1 + " " + src2);
            }
        }

        return dst;
    }

    /**
     * Blends a and b using mask: the lanes of b where the mask lane is set, the lanes of a elsewhere.
     */
    @Override
    public Value emitBlend(Value a, Value b, Value mask) {
        // emitBlend forwards directly to emitVexBlend, so ZMM blends need the mask in an opmask
        // register.
        return emitVexBlend(a, b, mask);
    }

}

/*
 * AArch64 LIR instructions for SIMD vectors. Each class keeps its operands in annotated fields
 * (Def, Use, Alive, Temp) that register allocation fills in, and only reads the assigned registers
 * in emitCode, where it emits NEON code through masm.neon. Constant loads try, in order, a zeroed
 * register, an all-ones register, a move-immediate encoding, and finally a load from the data
 * section. The other instructions broadcast a scalar, move a scalar into a lane, extract lanes,
 * join two halves, gather a byte mask into a general register, and blend two vectors under a mask.
 * The classes share no state.
 */
package com.oracle.graal.enterprise.simd;

import static jdk.vm.ci.aarch64.AArch64.CPU;
import static jdk.vm.ci.aarch64.AArch64.SIMD;

import com.oracle.graal.enterprise.vectorplugins.VectorConstant;

import jdk.vm.ci.aarch64.AArch64Kind;
import jdk.vm.ci.code.Register;
import jdk.vm.ci.code.ValueUtil;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.PlatformKind;
import jdk.vm.ci.meta.PrimitiveConstant;
import jdk.vm.ci.meta.Value;

import org.graalvm.compiler.asm.aarch64.AArch64ASIMDAssembler.ASIMDSize;
import org.graalvm.compiler.asm.aarch64.AArch64ASIMDAssembler.ElementSize;
import org.graalvm.compiler.asm.aarch64.AArch64ASIMDMacroAssembler;
import org.graalvm.compiler.asm.aarch64.AArch64Address;
import org.graalvm.compiler.asm.aarch64.AArch64MacroAssembler;
import org.graalvm.compiler.asm.aarch64.AArch64MacroAssembler.ScratchRegister;
import org.graalvm.compiler.code.DataSection;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.lir.LIRInstructionClass;
import org.graalvm.compiler.lir.Opcode;
import org.graalvm.compiler.lir.StandardOp;
import org.graalvm.compiler.lir.aarch64.AArch64LIRInstruction;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;
import org.graalvm.compiler.lir.asm.DataBuilder;

public class AArch64VectorOps {
    /**
     * Loads a VectorConstant into a SIMD register, and exposes that register and the constant
     * through the LoadConstantOp interface.
     */
    public static class VectorConstantLoad extends AArch64LIRInstruction implements StandardOp.LoadConstantOp {
        public static final LIRInstructionClass<VectorConstantLoad> TYPE = LIRInstructionClass.create(VectorConstantLoad.class);

        @Def(OperandFlag.REG) protected AllocatableValue result;
        /**
         * A plain field, not an annotated operand, so it carries no register and is only read when
         * the code is emitted.
         */
        protected VectorConstant constant;

        public VectorConstantLoad(AllocatableValue result, VectorConstant value) {
            super(TYPE);
            this.result = result;
            this.constant = value;
        }

        @Override
        public AllocatableValue getResult() {
            return result;
        }

        @Override
        public Constant getConstant() {
            return constant;
        }

        @Override
        protected void emitCode(CompilationResultBuilder crb, AArch64MacroAssembler masm) {
            emitConstant(crb, masm, result, constant);
        }

        /**
         * Emits nothing and returns false unless the constant is uniform and lane 0 fits a NEON
         * move-immediate encoding for the lane kind. Lane 0 stands in for every lane, which is why
         * only uniform constants are taken. On false, the caller falls back to a data-section
         * load.
         */
        private static boolean tryEmitImmediate(AArch64MacroAssembler masm, Value dest, VectorConstant value, ASIMDSize simdSize, AArch64Kind baseValue) {
            // The constant must have at least as many elements as the destination has lanes. For
            // example, a 4-lane int destination needs a constant of length 4 or more.
            final int valueSize = dest.getPlatformKind().getVectorLength();
            assert valueSize > 0 && valueSize <= value.getLength();
            if (value.isUniform()) {
                // The element size decides which immediates are encodable, so the same value may
                // fit for 8-bit lanes but not for 32-bit lanes.
                ElementSize constantSize = ElementSize.fromKind(baseValue);
                PrimitiveConstant constant = (PrimitiveConstant) value.getElement(0);
                switch (baseValue) {
                    case BYTE:
                    case WORD:
                    case DWORD:
                    case QWORD:
                        // Integer lanes of every width pass their bits as a long, checked against
                        // the element size. Float and double lanes use their own overloads.
                        long immediate = constant.asLong();
                        if (AArch64ASIMDMacroAssembler.isMoveImmediate(constantSize, immediate)) {
                            masm.neon.moveVI(simdSize, constantSize, ValueUtil.asRegister(dest), immediate);
                            return true;
                        }
                        break;
                    case SINGLE:
                        final Float val = constant.asFloat();
                        if (AArch64ASIMDMacroAssembler.isMoveImmediate(val)) {
                            masm.neon.moveVI(simdSize, ValueUtil.asRegister(dest), val);
                            return true;
                        }
                        break;
                    case DOUBLE:
                        double doubleValue = constant.asDouble();
                        if (AArch64ASIMDMacroAssembler.isMoveImmediate(doubleValue)) {
                            masm.neon.moveVI(simdSize, ValueUtil.asRegister(dest), doubleValue);
                            return true;
                        }
                        break;
                    // Any other lane kind falls through and returns false.
                    default:
                }
            }
            return false;
        }

        /**
         * Picks the cheapest form in a fixed order: movi 0 for the default constant, mvni 0 for
         * all ones, then a move immediate, and only then a PC-relative load from the data section.
         */
        private static void emitConstant(CompilationResultBuilder crb, AArch64MacroAssembler masm, Value dest, VectorConstant value) {
            // The register size comes from the destination kind, either a half (64-bit) or a full
            // (128-bit) register. It drives both the immediate forms and the width of the fallback
            // load.
            ASIMDSize simdSize = ASIMDSize.fromVectorKind(dest.getPlatformKind());
            final Register d = ValueUtil.asRegister(dest);
            AArch64Kind scalarKind = ((AArch64Kind) dest.getPlatformKind()).getScalar();
            if (value.isDefaultForKind()) {
                // The default constant is emitted as movi 0, which clears every lane whatever the
                // lane kind.
                masm.neon.moviVI(simdSize, d, 0);
            } else if (VectorConstant.isAllOnes(value)) {
                // mvni with 0 writes the bitwise inverse of zero, so every bit of the register is
                // set.
                masm.neon.mvniVI(simdSize, d, 0);
            } else if (!tryEmitImmediate(masm, dest, value, simdSize, scalarKind)) {
                // No immediate encoding fits: load the constant from the data section.
                try (ScratchRegister sc = masm.getScratchRegister()) {
                    // The scratch register is held only inside the try block and is handed back
                    // once the fldr has used it.
                    Register scratch = sc.getRegister();
                    // All elements go into one data item, packed when there are several, so one
                    // load fills every lane.
                    DataSection.Data data = dataForConstants(crb.dataBuilder, value.getElements());
                    // The data item is aligned to the register size in bytes, for example 16 for a
                    // full register, to match the width of the load.
                    crb.dataBuilder.updateAlignment(data, simdSize.bytes());
                    // The reference is recorded right before adrpAdd, the instruction that puts
                    // the data item's address into scratch.
                    crb.recordDataSectionReference(data);
                    masm.adrpAdd(scratch);
                    // fldr reads simdSize.bits() bits (64 or 128) from the address held in
                    // scratch.
                    masm.fldr(simdSize.bits(), ValueUtil.asRegister(dest),
                            AArch64Address.createBaseRegisterOnlyAddress(simdSize.bits(), scratch));
                }
            }
        }

        /**
         * Requires at least one constant. A single constant becomes one data item. Several become
         * separate items that are then packed into one item, in argument order.
         */
        public static DataSection.Data dataForConstants(DataBuilder db, Constant... consts) {
            assert consts.length > 0;
            if (consts.length == 1) {
                return db.createDataItem(consts[0]);
            }
            DataSection.Data[] dataItems = new DataSection.Data[consts.length];
            for (int i = 0; i < consts.length; i++) {
                dataItems[i] = db.createDataItem(consts[i]);
            }
            return db.createPackedDataItem(dataItems);
        }
    }

    /**
     * Broadcasts a scalar into every lane of the destination. A general-register source uses the
     * general form of dup; a SIMD-register source duplicates its element 0.
     */
    @Opcode("VFILL")
    public static class VectorFill extends AArch64LIRInstruction {
        public static final LIRInstructionClass<VectorFill> TYPE = LIRInstructionClass.create(VectorFill.class);

        @Def(OperandFlag.REG) protected AllocatableValue dest;
        @Use(OperandFlag.REG) protected AllocatableValue source;

        public VectorFill(AllocatableValue dest, AllocatableValue source) {
            super(TYPE);
            this.dest = dest;
            this.source = source;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AArch64MacroAssembler masm) {
            final Register dst = ValueUtil.asRegister(dest);
            final Register src = ValueUtil.asRegister(source);
            assert dst.getRegisterCategory().equals(SIMD);
            ASIMDSize dstSize = ASIMDSize.fromVectorKind(dest.getPlatformKind());
            ElementSize eSize = ElementSize.fromKind(dest.getPlatformKind());
            // The register category of the source picks the dup form.
            if (src.getRegisterCategory().equals(CPU)) {
                masm.neon.dupVG(dstSize, eSize, dst, src);
            } else {
                assert src.getRegisterCategory().equals(SIMD);
                masm.neon.dupVX(dstSize, eSize, dst, src, 0);
            }
        }
    }

    /**
     * Writes one immediate into every lane with moveVI. The value must be encodable as a move
     * immediate for the lane kind, because there is no data-section fallback here as there is in
     * VectorConstantLoad.
     */
    @Opcode("ConstantVFill")
    public static class ConstantVectorFill extends AArch64LIRInstruction {
        public static final LIRInstructionClass<ConstantVectorFill> TYPE = LIRInstructionClass.create(ConstantVectorFill.class);

        @Def(OperandFlag.REG) protected AllocatableValue dest;
        protected final JavaConstant value;

        public ConstantVectorFill(AllocatableValue dest, JavaConstant value) {
            super(TYPE);
            this.dest = dest;
            this.value = value;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AArch64MacroAssembler masm) {
            assert ValueUtil.asRegister(dest).getRegisterCategory().equals(SIMD);
            ASIMDSize dstSize = ASIMDSize.fromVectorKind(dest.getPlatformKind());
            AArch64Kind kind = ((AArch64Kind) dest.getPlatformKind()).getScalar();
            ElementSize eSize = ElementSize.fromKind(kind);
            switch (kind) {
                case BYTE:
                case WORD:
                case DWORD:
                case QWORD:
                    masm.neon.moveVI(dstSize, eSize, ValueUtil.asRegister(dest), value.asLong());
                    break;
                case SINGLE:
                    masm.neon.moveVI(dstSize, ValueUtil.asRegister(dest), value.asFloat());
                    break;
                case DOUBLE:
                    masm.neon.moveVI(dstSize, ValueUtil.asRegister(dest), value.asDouble());
                    break;
                default:
                    // Lane kinds other than the integer and floating-point ones are rejected.
                    throw GraalError.shouldNotReachHere();
            }
        }
    }

    /**
     * Moves a scalar into the low lane of a SIMD register with fmov. The source must have the same
     * element size as a destination lane.
     */
    public static class ScalarMove extends AArch64LIRInstruction {
        public static final LIRInstructionClass<ScalarMove> TYPE = LIRInstructionClass.create(ScalarMove.class);

        @Def(OperandFlag.REG) protected AllocatableValue dest;
        @Use(OperandFlag.REG) protected AllocatableValue source;

        public ScalarMove(AllocatableValue dest, AllocatableValue source) {
            super(TYPE);
            this.dest = dest;
            this.source = source;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AArch64MacroAssembler masm) {
            final Register dst = ValueUtil.asRegister(dest);
            final Register src = ValueUtil.asRegister(source);
            assert dst.getRegisterCategory().equals(SIMD);
            ElementSize size = ElementSize.fromKind(((AArch64Kind)dest.getPlatformKind()).getScalar());
            assert size == ElementSize.fromKind(source.getPlatformKind());
            // 64-bit lanes take a 64-bit fmov and every smaller lane takes a 32-bit one; for
            // example, a 16-bit lane still moves 32 bits.
            masm.fmov(size.bits() == 64 ? 64 : 32, dst, src);
        }
    }

    /**
     * Extracts lanes from a SIMD source. A scalar destination gets one lane, and a vector
     * destination gets the lanes starting at index.
     */
    @Opcode("VCUT")
    public static class VectorExtract extends AArch64LIRInstruction {
        public static final LIRInstructionClass<VectorExtract> TYPE = LIRInstructionClass.create(VectorExtract.class);

        @Def(OperandFlag.REG) protected AllocatableValue dest;
        @Use(OperandFlag.REG) protected AllocatableValue source;

        /**
         * The lane position in the source, counted in destination-sized elements.
         */
        private int index;

        public VectorExtract(AllocatableValue dest, AllocatableValue source, int index) {
            super(TYPE);
            this.dest = dest;
            this.source = source;
            this.index = index;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AArch64MacroAssembler masm) {
            final Register src = ValueUtil.asRegister(source);
            final Register dst = ValueUtil.asRegister(dest);
            assert src.getRegisterCategory().equals(SIMD);
            ElementSize eSizeDst = ElementSize.fromKind(dest.getPlatformKind());
            ElementSize eSizeSrc = ElementSize.fromKind(source.getPlatformKind());
            // Only a vector destination must share the lane size of the source; a scalar
            // destination may differ.
            assert dest.getPlatformKind().getVectorLength() == 1 || eSizeSrc == eSizeDst;
            final PlatformKind platformKind = dest.getPlatformKind();
            // A one-lane destination takes element index directly with moveFromIndex.
            if (platformKind.getVectorLength() == 1) {
                masm.neon.moveFromIndex(eSizeDst, eSizeSrc, dst, src, index);
            } else if (index == 0){
                masm.neon.moveVV(ASIMDSize.fromVectorKind(platformKind), dst, src);
            } else {
                // For any other index, elementRor works over the source register's size, with
                // index counted in destination-sized elements.
                masm.neon.elementRor(ASIMDSize.fromVectorKind(source.getPlatformKind()), eSizeDst, dst, src, index);
            }
        }
    }

    /**
     * Joins two inputs of the same kind into a destination twice their size, with first in the low
     * half. The constructor asserts these shapes, so a mismatch is caught when the instruction is
     * built rather than when its code is emitted.
     */
    @Opcode("VCONCAT")
    public static class VectorConcat extends AArch64LIRInstruction {
        public static final LIRInstructionClass<VectorConcat> TYPE = LIRInstructionClass.create(VectorConcat.class);

        @Def(OperandFlag.REG) protected AllocatableValue dest;
        @Use(OperandFlag.REG) protected AllocatableValue first;
        @Use(OperandFlag.REG) protected AllocatableValue second;

        public VectorConcat(AllocatableValue dest, AllocatableValue first, AllocatableValue second) {
            super(TYPE);
            assert isHalfRegister(dest.getPlatformKind(), first, second);
            assert dest.getPlatformKind().getSizeInBytes() == first.getPlatformKind().getSizeInBytes() * 2;
            this.dest = dest;
            this.second = second;
            this.first = first;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AArch64MacroAssembler masm) {
            // Each whole input is treated as one element, so zip1 on the low lanes places the two
            // halves side by side, first in the low half. For example, two 8-byte inputs give a
            // 64-bit element size and a 16-byte result.
            ElementSize eSize = ElementSize.fromSize(first.getPlatformKind().getSizeInBytes() * 8);
            ASIMDSize dstSize = ASIMDSize.fromVectorKind(dest.getPlatformKind());
            masm.neon.zip1VVV(dstSize, eSize, ValueUtil.asRegister(dest), ValueUtil.asRegister(first), ValueUtil.asRegister(second));
        }

        /**
         * Asserts that both inputs share one kind and that the destination is twice their size.
         * Returns true only when an input fits in a half register: two 8-byte inputs pass, two
         * 16-byte inputs do not.
         */
        public static boolean isHalfRegister(PlatformKind kind, AllocatableValue first, AllocatableValue second) {
            AArch64Kind inputKind = (AArch64Kind) first.getPlatformKind();
            assert inputKind == second.getPlatformKind();
            assert kind.getSizeInBytes() == inputKind.getSizeInBytes() * 2;
            return inputKind.getSizeInBytes() <= ASIMDSize.HalfReg.bytes();
        }
    }

    /**
     * Collects the top bit of each byte of the source into the low bits of a general-purpose
     * register, the byte of lane 0 giving bit 0.
     */
    @Opcode("VMOVEMASK")
    public static class VectorMoveMask extends AArch64LIRInstruction {
        public static final LIRInstructionClass<VectorMoveMask> TYPE = LIRInstructionClass.create(VectorMoveMask.class);

        @Def(OperandFlag.REG) protected AllocatableValue dest;
        @Use(OperandFlag.REG) protected AllocatableValue source;
        /**
         * The weights are read after the bits register has been written, so they must stay live
         * for the whole instruction and cannot share that register. The source is read first, so
         * it is a plain use.
         */
        @Alive(OperandFlag.REG) protected AllocatableValue weights;
        @Temp(OperandFlag.REG) protected AllocatableValue bits;

        /** The weights hold the bytes 1, 2, 4, ..., 128 for each group of eight source bytes. */
        public VectorMoveMask(AllocatableValue dest, AllocatableValue source, AllocatableValue weights, AllocatableValue bits) {
            super(TYPE);
            this.dest = dest;
            this.source = source;
            this.weights = weights;
            this.bits = bits;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AArch64MacroAssembler masm) {
            ASIMDSize size = ASIMDSize.fromVectorKind(source.getPlatformKind());
            Register tmp = ValueUtil.asRegister(bits);
            // A byte with its top bit set becomes all ones and then keeps only its weight.
            masm.neon.cmltZeroVV(size, ElementSize.Byte, tmp, ValueUtil.asRegister(source));
            masm.neon.andVVV(size, tmp, tmp, ValueUtil.asRegister(weights));
            // Three pairwise adds sum each group of eight bytes into one byte, the first group in byte 0.
            for (int i = 0; i < 3; i++) {
                masm.neon.addpVVV(size, ElementSize.Byte, tmp, tmp, tmp);
            }
            // A full register has two groups of eight bytes, so the result sits in bytes 0 and 1
            // and is read as a 16-bit value holding mask bits 0 to 15. A half register has one
            // group and is read as a byte.
            ElementSize groups = size == ASIMDSize.FullReg ? ElementSize.HalfWord : ElementSize.Byte;
            masm.neon.moveFromIndex(groups, groups, ValueUtil.asRegister(dest), tmp, 0);
        }
    }

    /** Takes each lane from the second input where the mask lane is all ones, else from the first. */
    @Opcode("VBLEND")
    public static class VectorBlend extends AArch64LIRInstruction {
        public static final LIRInstructionClass<VectorBlend> TYPE = LIRInstructionClass.create(VectorBlend.class);

        @Def(OperandFlag.REG) protected AllocatableValue dest;
        /**
         * first and second are read after dest has been overwritten with the mask, so they stay
         * live and cannot share the register of dest. The mask is read first, so it is a plain
         * use.
         */
        @Alive(OperandFlag.REG) protected AllocatableValue first;
        @Alive(OperandFlag.REG) protected AllocatableValue second;
        @Use(OperandFlag.REG) protected AllocatableValue mask;

        public VectorBlend(AllocatableValue dest, AllocatableValue first, AllocatableValue second, AllocatableValue mask) {
            super(TYPE);
            this.dest = dest;
            this.first = first;
            this.second = second;
            this.mask = mask;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AArch64MacroAssembler masm) {
            ASIMDSize size = ASIMDSize.fromVectorKind(dest.getPlatformKind());
            Register dst = ValueUtil.asRegister(dest);
            masm.neon.moveVV(size, dst, ValueUtil.asRegister(mask));
            // bsl selects per bit, taking second where dest holds a one and first where it holds
            // zero. Mask lanes are therefore expected to be all ones or all zeros.
            masm.neon.bslVVV(size, dst, ValueUtil.asRegister(second), ValueUtil.asRegister(first));
        }
    }
}

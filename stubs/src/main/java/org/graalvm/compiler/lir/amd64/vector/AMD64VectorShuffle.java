/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir.amd64.vector;

import static jdk.vm.ci.code.ValueUtil.asRegister;
import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.REG;

import org.graalvm.compiler.asm.amd64.AMD64Address;
import org.graalvm.compiler.asm.amd64.AMD64Assembler;
import org.graalvm.compiler.asm.amd64.AMD64Assembler.VexRMIOp;
import org.graalvm.compiler.asm.amd64.AMD64MacroAssembler;
import org.graalvm.compiler.asm.amd64.AVXKind;
import org.graalvm.compiler.asm.amd64.AVXKind.AVXSize;
import org.graalvm.compiler.lir.LIRInstructionClass;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;

import jdk.vm.ci.amd64.AMD64Kind;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.Value;

/** Shuffles, lane inserts and lane extracts of vectors. */
public class AMD64VectorShuffle {
    /** The register operand named for the size of its own kind. */
    static Object sized(Value value) {
        return AMD64Assembler.operand(asRegister(value), AVXKind.getRegisterSize(value));
    }

    /** One instruction over a result, a source and an immediate, each register named by its own kind. */
    private abstract static class ResultSourceImmediateOp extends AMD64VectorInstruction {
        private final String mnemonic;
        @Def(REG) protected AllocatableValue result;
        @Use(REG) protected AllocatableValue source;
        private final int selector;

        ResultSourceImmediateOp(LIRInstructionClass<? extends ResultSourceImmediateOp> c, String mnemonic, AllocatableValue result, AllocatableValue source, int selector) {
            super(c, AVXKind.getRegisterSize(source));
            this.mnemonic = mnemonic;
            this.result = result;
            this.source = source;
            this.selector = selector;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
            masm.recordSized(mnemonic, size, sized(result), sized(source), selector);
        }
    }

    /** Moves the 128-bit lane of the selector to the result. */
    public static final class Extract128Op extends ResultSourceImmediateOp {
        public static final LIRInstructionClass<Extract128Op> TYPE = LIRInstructionClass.create(Extract128Op.class);

        public Extract128Op(AllocatableValue result, AllocatableValue vector, int selector) {
            // This stub always names vextracti128. Graal's Extract128Op uses vextractf128 for
            // float and double vectors.
            super(TYPE, "vextracti128", result, vector, selector);
        }
    }

    /** Moves the 256-bit half of the selector to the result. */
    public static final class Extract256Op extends ResultSourceImmediateOp {
        public static final LIRInstructionClass<Extract256Op> TYPE = LIRInstructionClass.create(Extract256Op.class);

        public Extract256Op(AllocatableValue result, AllocatableValue vector, int selector) {
            super(TYPE, "vextracti64x4", result, vector, selector);
        }
    }

    /** Moves byte lane selector of the low 128 bits to a general-purpose register. */
    public static final class ExtractByteOp extends ResultSourceImmediateOp {
        public static final LIRInstructionClass<ExtractByteOp> TYPE = LIRInstructionClass.create(ExtractByteOp.class);

        public ExtractByteOp(AllocatableValue result, AllocatableValue vector, int selector) {
            super(TYPE, "vpextrb", result, vector, selector);
        }
    }

    public static final class ExtractShortOp extends ResultSourceImmediateOp {
        public static final LIRInstructionClass<ExtractShortOp> TYPE = LIRInstructionClass.create(ExtractShortOp.class);

        public ExtractShortOp(AllocatableValue result, AllocatableValue vector, int selector) {
            super(TYPE, "vpextrw", result, vector, selector);
        }
    }

    public static final class ExtractIntOp extends ResultSourceImmediateOp {
        public static final LIRInstructionClass<ExtractIntOp> TYPE = LIRInstructionClass.create(ExtractIntOp.class);

        public ExtractIntOp(AllocatableValue result, AllocatableValue vector, int selector) {
            super(TYPE, "vpextrd", result, vector, selector);
        }
    }

    public static final class ExtractLongOp extends ResultSourceImmediateOp {
        public static final LIRInstructionClass<ExtractLongOp> TYPE = LIRInstructionClass.create(ExtractLongOp.class);

        public ExtractLongOp(AllocatableValue result, AllocatableValue vector, int selector) {
            super(TYPE, "vpextrq", result, vector, selector);
        }
    }

    /** Shuffles words, dwords or qwords of the source by an immediate selector. */
    public static final class ShuffleWordOp extends AMD64VectorInstruction {
        public static final LIRInstructionClass<ShuffleWordOp> TYPE = LIRInstructionClass.create(ShuffleWordOp.class);

        private final VexRMIOp op;
        @Def(REG) protected AllocatableValue result;
        @Use(REG) protected AllocatableValue source;
        private final int selector;

        public ShuffleWordOp(VexRMIOp op, AllocatableValue result, AllocatableValue source, int selector) {
            super(TYPE, AVXKind.getRegisterSize(source));
            this.op = op;
            this.result = result;
            this.source = source;
            this.selector = selector;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
            op.emit(masm, size, asRegister(result), asRegister(source), selector);
        }
    }

    /** Shuffles the floats or doubles of x and y by an immediate selector. */
    public static final class ShuffleFloatOp extends AMD64VectorInstruction {
        public static final LIRInstructionClass<ShuffleFloatOp> TYPE = LIRInstructionClass.create(ShuffleFloatOp.class);

        @Def(REG) protected AllocatableValue result;
        @Use(REG) protected AllocatableValue x;
        @Use(REG) protected AllocatableValue y;
        private final int selector;

        public ShuffleFloatOp(AllocatableValue result, AllocatableValue x, AllocatableValue y, int selector) {
            super(TYPE, AVXKind.getRegisterSize(result));
            this.result = result;
            this.x = x;
            this.y = y;
            this.selector = selector;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
            String mnemonic = ((AMD64Kind) x.getPlatformKind()).getScalar() == AMD64Kind.DOUBLE ? "vshufpd" : "vshufps";
            masm.recordSized(mnemonic, size, asRegister(result), asRegister(x), asRegister(y), selector);
        }
    }

    /** Shuffles the bytes of the source within each 128-bit lane by the selector bytes in a register. */
    public static final class ShuffleBytesOp extends AMD64VectorInstruction {
        public static final LIRInstructionClass<ShuffleBytesOp> TYPE = LIRInstructionClass.create(ShuffleBytesOp.class);

        @Def(REG) protected AllocatableValue result;
        @Use(REG) protected AllocatableValue source;
        @Use(REG) protected AllocatableValue selector;

        public ShuffleBytesOp(AllocatableValue result, AllocatableValue source, AllocatableValue selector) {
            super(TYPE, AVXKind.getRegisterSize(result));
            this.result = result;
            this.source = source;
            this.selector = selector;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
            masm.recordSized("vpshufb", size, asRegister(result), asRegister(source), asRegister(selector));
        }
    }

    /** Shuffles the bytes of the source by constant selector bytes read from the data section. */
    public static final class ConstShuffleBytesOp extends AMD64VectorInstruction {
        public static final LIRInstructionClass<ConstShuffleBytesOp> TYPE = LIRInstructionClass.create(ConstShuffleBytesOp.class);

        @Def(REG) protected AllocatableValue result;
        @Use(REG) protected AllocatableValue source;
        private final byte[] selector;

        public ConstShuffleBytesOp(AllocatableValue result, AllocatableValue source, byte[] selector) {
            super(TYPE, AVXKind.getRegisterSize(result));
            this.result = result;
            this.source = source;
            this.selector = selector;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
            JavaConstant[] bytes = new JavaConstant[selector.length];
            for (int i = 0; i < selector.length; i++) {
                bytes[i] = JavaConstant.forByte(selector[i]);
            }
            AMD64Address address = (AMD64Address) crb.recordDataSectionReference(crb.dataBuilder.createMultiDataItem(bytes));
            masm.recordSized("vpshufb", size, asRegister(result), asRegister(source), address);
        }
    }

    /** Puts y into the upper (selector 1) or lower half of x. */
    private abstract static class InsertOp extends AMD64VectorInstruction {
        private final String mnemonic;
        @Def(REG) protected AllocatableValue result;
        @Use(REG) protected AllocatableValue x;
        @Use(REG) protected AllocatableValue y;
        private final int selector;

        InsertOp(LIRInstructionClass<? extends InsertOp> c, String mnemonic, AllocatableValue result, AllocatableValue x, AllocatableValue y, int selector) {
            super(c, AVXKind.getRegisterSize(result));
            this.mnemonic = mnemonic;
            this.result = result;
            this.x = x;
            this.y = y;
            this.selector = selector;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
            masm.recordSized(mnemonic, size, sized(result), AMD64Assembler.operand(asRegister(x), size), sized(y), selector);
        }
    }

    public static final class Insert128Op extends InsertOp {
        public static final LIRInstructionClass<Insert128Op> TYPE = LIRInstructionClass.create(Insert128Op.class);

        public Insert128Op(AllocatableValue result, AllocatableValue x, AllocatableValue y, int selector) {
            // This stub always names vinserti128. Graal's Insert128Op uses vinsertf128 for float
            // and double vectors.
            super(TYPE, "vinserti128", result, x, y, selector);
        }
    }

    public static final class Insert256Op extends InsertOp {
        public static final LIRInstructionClass<Insert256Op> TYPE = LIRInstructionClass.create(Insert256Op.class);

        public Insert256Op(AllocatableValue result, AllocatableValue x, AllocatableValue y, int selector) {
            super(TYPE, "vinserti64x4", result, x, y, selector);
        }
    }

    /** Moves a general-purpose register into the low lane of a vector register. */
    private abstract static class ToVectorOp extends AMD64VectorInstruction {
        private final String mnemonic;
        @Def(REG) protected AllocatableValue result;
        @Use(REG) protected AllocatableValue value;

        ToVectorOp(LIRInstructionClass<? extends ToVectorOp> c, String mnemonic, AllocatableValue result, AllocatableValue value) {
            super(c, AVXSize.XMM);
            this.mnemonic = mnemonic;
            this.result = result;
            this.value = value;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
            masm.recordSized(mnemonic, size, asRegister(result), asRegister(value));
        }
    }

    public static final class IntToVectorOp extends ToVectorOp {
        public static final LIRInstructionClass<IntToVectorOp> TYPE = LIRInstructionClass.create(IntToVectorOp.class);

        public IntToVectorOp(AllocatableValue result, AllocatableValue value) {
            super(TYPE, "vmovd", result, value);
        }
    }

    public static final class LongToVectorOp extends ToVectorOp {
        public static final LIRInstructionClass<LongToVectorOp> TYPE = LIRInstructionClass.create(LongToVectorOp.class);

        public LongToVectorOp(AllocatableValue result, AllocatableValue value) {
            super(TYPE, "vmovq", result, value);
        }
    }
}

/*
 * Loads an arbitrary vector constant from the compilation's data section into a register. emitCode
 * picks a VEX move from the element kind given to the constructor and the data size of the
 * result's platform kind, then creates a data item from the constant's elements, raises its
 * alignment to the result kind's size, records a data-section reference to get its address, and
 * emits the move from that address into the result register. The result and constant are exposed
 * through the LoadConstantOp getters.
 */
package com.oracle.graal.enterprise.vectorlir2;

import static org.graalvm.compiler.asm.amd64.AMD64Assembler.VexMoveOp.VMOVAPD;
import static org.graalvm.compiler.asm.amd64.AMD64Assembler.VexMoveOp.VMOVAPS;
import static org.graalvm.compiler.asm.amd64.AMD64Assembler.VexMoveOp.VMOVD;
import static org.graalvm.compiler.asm.amd64.AMD64Assembler.VexMoveOp.VMOVDQA32;
import static org.graalvm.compiler.asm.amd64.AMD64Assembler.VexMoveOp.VMOVDQU32;
import static org.graalvm.compiler.asm.amd64.AMD64Assembler.VexMoveOp.VMOVQ;
import static org.graalvm.compiler.asm.amd64.AMD64Assembler.VexMoveOp.VMOVUPD;
import static org.graalvm.compiler.asm.amd64.AMD64Assembler.VexMoveOp.VMOVUPS;
import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.REG;

import jdk.vm.ci.amd64.AMD64Kind;
import jdk.vm.ci.code.ValueUtil;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.Constant;

import org.graalvm.compiler.asm.amd64.AMD64Address;
import org.graalvm.compiler.asm.amd64.AMD64Assembler;
import org.graalvm.compiler.asm.amd64.AMD64MacroAssembler;
import org.graalvm.compiler.asm.amd64.AVXKind;
import org.graalvm.compiler.code.DataSection;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.lir.LIRInstructionClass;
import org.graalvm.compiler.lir.StandardOp;
import org.graalvm.compiler.lir.amd64.AMD64LIRInstruction;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;

import com.oracle.graal.enterprise.vectorplugins.VectorConstant;

public final class DataSectionLoadOp extends AMD64LIRInstruction implements StandardOp.LoadConstantOp {

    public static final LIRInstructionClass<DataSectionLoadOp> TYPE = LIRInstructionClass.create(DataSectionLoadOp.class);

    @Def(REG) protected AllocatableValue result;
    protected VectorConstant constant;
    /**
     * Element kind that selects the integer, single or double move family; it is read separately
     * from the result's platform kind, which only supplies the sizes.
     */
    private final AMD64Kind kind;

    public DataSectionLoadOp(AllocatableValue result, VectorConstant constant, AMD64Kind kind) {
        super(TYPE);
        this.result = result;
        this.constant = constant;
        this.kind = kind;
    }

    @Override
    public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
        AMD64Kind resultKind = (AMD64Kind) result.getPlatformKind();
        AMD64Assembler.VexMoveOp op;
        AVXKind.AVXSize dataSize = AVXKind.getDataSize(resultKind);
        // The aligned forms (VMOVDQA32, VMOVAPS, VMOVAPD) fault on a misaligned address, so they
        // are chosen only when the data builder can force alignment to dataSize bytes; otherwise
        // the unaligned forms are used.
        boolean canForceAlignment = crb.dataBuilder.canForceAlignmentOf(dataSize.getBytes());
        switch (kind) {
            case BYTE:
            case WORD:
            case DWORD:
            case QWORD:
                // A 4-byte or 8-byte integer payload is loaded with the scalar VMOVD or VMOVQ;
                // larger payloads use a full-register move, e.g. four ints (16 bytes) take the
                // default branch and get VMOVDQA32 or VMOVDQU32.
                switch (dataSize) {
                    case DWORD:
                        op = VMOVD;
                        break;
                    case QWORD:
                        op = VMOVQ;
                        break;
                    default:
                        op = canForceAlignment ? VMOVDQA32 : VMOVDQU32;
                        break;
                }
                break;
            case SINGLE:
                // For float elements the data is required to fill the whole register, so no scalar
                // move is ever chosen here.
                assert dataSize == AVXKind.getRegisterSize(resultKind);
                op = canForceAlignment ? VMOVAPS : VMOVUPS;
                break;
            case DOUBLE:
                assert dataSize == AVXKind.getRegisterSize(resultKind);
                op = canForceAlignment ? VMOVAPD : VMOVUPD;
                break;
            default:
                // Any element kind other than the four integer sizes, SINGLE and DOUBLE is
                // rejected.
                throw GraalError.shouldNotReachHere();
        }
        // The data item must exist before its alignment is raised, and its alignment must be set
        // before the reference is recorded.
        DataSection.Data data = crb.dataBuilder.createMultiDataItem(constant.getElements());
        // The requested alignment starts from the result kind's size in bytes, e.g. 32 for a
        // 256-bit result, and ensureValidDataAlignment turns it into the value applied to the
        // item.
        int alignment = crb.dataBuilder.ensureValidDataAlignment(resultKind.getSizeInBytes());
        crb.dataBuilder.updateAlignment(data, alignment);
        AMD64Address src = (AMD64Address) crb.recordDataSectionReference(data);
        // The operand size comes from the register size of the result kind, while dataSize only
        // chose the opcode.
        op.emit(masm, AVXKind.getRegisterSize(resultKind), ValueUtil.asRegister(result), src);
    }

    @Override
    public Constant getConstant() {
        return constant;
    }

    @Override
    public AllocatableValue getResult() {
        return result;
    }

}

/*
 * Materializes a vector constant whose bits are all ones into an XMM-class register without
 * reading memory, by emitting one instruction that sets every bit of the destination using only
 * the destination itself. emitCode tries three ways in order: a ternary-logic op whose truth table
 * is all ones, an integer equality compare of the register with itself, and a floating-point
 * compare with an always-true predicate. The result and constant are exposed through the
 * LoadConstantOp getters.
 */
package com.oracle.graal.enterprise.vectorlir2;

import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.REG;

import jdk.vm.ci.amd64.AMD64Kind;
import jdk.vm.ci.code.Register;
import jdk.vm.ci.code.ValueUtil;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.Constant;

import org.graalvm.compiler.asm.amd64.AMD64Assembler;
import org.graalvm.compiler.asm.amd64.AMD64MacroAssembler;
import org.graalvm.compiler.asm.amd64.AVXKind;
import org.graalvm.compiler.lir.LIRInstructionClass;
import org.graalvm.compiler.lir.StandardOp;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorInstruction;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;

import com.oracle.graal.enterprise.vectorplugins.VectorConstant;

public final class AllOnesLoadOp extends AMD64VectorInstruction implements StandardOp.LoadConstantOp {
    public static final LIRInstructionClass<AllOnesLoadOp> TYPE = LIRInstructionClass.create(AllOnesLoadOp.class);

    @Def(REG) AllocatableValue result;

    private final Constant constant;

    public AllOnesLoadOp(AllocatableValue result, Constant constant) {
        super(TYPE, AVXKind.getRegisterSize(result));
        // Only constants accepted by VectorConstant.isAllOnes may be passed, because the emitted
        // code ignores the constant's contents and always yields all ones.
        assert VectorConstant.isAllOnes(constant);
        this.result = result;
        this.constant = constant;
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
    public void emitCode(CompilationResultBuilder crb, AMD64MacroAssembler masm) {
        AMD64Kind kind = (AMD64Kind) result.getPlatformKind();
        assert kind.isXMM() : "expected XMM kind, got " + kind;
        final Register dst = ValueUtil.asRegister(result);
        // Set all bits of the register to one
        AVXKind.AVXSize size = AVXKind.getRegisterSize(kind);
        // With immediate 0xFF every entry of the truth table is 1, so each result bit is 1
        // whatever dst held before; isSupported decides whether this form is available for the
        // register size.
        if (AMD64Assembler.VexRVMIOp.VPTERNLOGD.isSupported(masm, size)) {
            AMD64Assembler.VexRVMIOp.VPTERNLOGD.emit(masm, size, dst, dst, dst, 0xFF);
        } else if (kind.getScalar().isInteger() && AMD64Assembler.VexRVMOp.VPCMPEQD.isSupported(masm, size)) {
            AMD64Assembler.VexRVMOp.VPCMPEQD.emit(masm, size, dst, dst, dst);
        } else {
            // Fallback: the TRUE_UQ predicate is true for every lane, even when the lane holds
            // NaN, so each compared lane becomes all ones; scalar kinds use the SS/SD forms and
            // vectors use PS/PD.
            AMD64Assembler.VexFloatCompareOp op;
            if (kind == AMD64Kind.SINGLE) {
                op = AMD64Assembler.VexFloatCompareOp.VCMPSS;
            } else if (kind == AMD64Kind.DOUBLE) {
                op = AMD64Assembler.VexFloatCompareOp.VCMPSD;
            } else if (kind.getScalar() == AMD64Kind.SINGLE) {
                op = AMD64Assembler.VexFloatCompareOp.VCMPPS;
            } else {
                // Integer vectors reach here when VPCMPEQD is unavailable for this size; the PD
                // compare still sets every bit, so the element type does not matter.
                assert kind.getScalar() == AMD64Kind.DOUBLE || kind.getScalar().isInteger();
                op = AMD64Assembler.VexFloatCompareOp.VCMPPD;
            }
            op.emit(masm, AVXKind.getRegisterSize(kind), dst, dst, dst, AMD64Assembler.VexFloatCompareOp.Predicate.TRUE_UQ);
        }
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.asm.amd64;

import org.graalvm.compiler.asm.Label;
import org.graalvm.compiler.core.common.calc.Condition;

import jdk.vm.ci.code.Register;
import jdk.vm.ci.code.TargetDescription;

/** The AMD64 assembler with the composite instructions the LIR uses. */
public class AMD64MacroAssembler extends AMD64Assembler {
    public AMD64MacroAssembler(TargetDescription target) {
        super(target);
    }

    /**
     * Each method here records a mnemonic and its operands, where the real assembler encodes
     * machine code.
     */
    public void kmovb(Register dst, Register src) {
        record("kmovb", dst, src);
    }

    public void kmovw(Register dst, Register src) {
        record("kmovw", dst, src);
    }

    public void kmovd(Register dst, Register src) {
        record("kmovd", dst, src);
    }

    public void kmovq(Register dst, Register src) {
        record("kmovq", dst, src);
    }

    public void kmovb(Register dst, AMD64Address src) {
        record("kmovb", dst, src);
    }

    public void kmovb(AMD64Address dst, Register src) {
        record("kmovb", dst, src);
    }

    public void kmovw(Register dst, AMD64Address src) {
        record("kmovw", dst, src);
    }

    public void kmovw(AMD64Address dst, Register src) {
        record("kmovw", dst, src);
    }

    public void kmovd(Register dst, AMD64Address src) {
        record("kmovd", dst, src);
    }

    public void kmovd(AMD64Address dst, Register src) {
        record("kmovd", dst, src);
    }

    public void kmovq(Register dst, AMD64Address src) {
        record("kmovq", dst, src);
    }

    public void kmovq(AMD64Address dst, Register src) {
        record("kmovq", dst, src);
    }

    public void xorq(Register dst, Register src) {
        record("xorq", dst, src);
    }

    /** Compares two 64-bit registers, setting the flags as x - y does. */
    public void cmpq(Register x, Register y) {
        record("cmpq", x, y);
    }

    /** Jumps to the target if the flags of the last comparison satisfy the condition. */
    public void jcc(Condition condition, Label target) {
        String[] suffixes = {"e", "ne", "l", "le", "g", "ge", "b", "be", "a", "ae"};
        record("j" + suffixes[condition.ordinal()], nameOf(target));
    }

    public void jmp(Label target) {
        record("jmp", nameOf(target));
    }

    public void leaq(Register dst, AMD64Address src) {
        record("leaq", dst, src);
    }

    /** Sets the direction flag: the string instructions then step down through memory. */
    public void std() {
        record("std");
    }

    /** Clears the direction flag: the string instructions step up through memory again. */
    public void cld() {
        record("cld");
    }

    /** Copies RCX elements of the size from [RSI] to [RDI], stepping both in the direction flag's direction. */
    public void repMovs(OperandSize size) {
        record("rep movs" + "bwdq".charAt(size.ordinal()));
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.asm.amd64;

import jdk.vm.ci.code.Register;
import jdk.vm.ci.code.TargetDescription;

/** The AMD64 assembler with the composite instructions the LIR uses. */
public class AMD64MacroAssembler extends AMD64Assembler {
    public AMD64MacroAssembler(TargetDescription target) {
        super(target);
    }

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

    public void xorq(Register dst, Register src) {
        record("xorq", dst, src);
    }
}

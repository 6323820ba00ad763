/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.asm.amd64;

import org.graalvm.compiler.asm.AbstractAddress;
import org.graalvm.compiler.asm.Assembler;

import jdk.vm.ci.amd64.AMD64Kind;
import jdk.vm.ci.code.Register;
import jdk.vm.ci.code.TargetDescription;
import jdk.vm.ci.meta.PlatformKind;

/** The base of the AMD64 assemblers. */
public class AMD64BaseAssembler extends Assembler {
    /** The size of the operands of a general-purpose or scalar SSE instruction. */
    public enum OperandSize {
        BYTE,
        WORD,
        DWORD,
        QWORD,
        SS,
        SD,
        PS,
        PD
    }

    public AMD64BaseAssembler(TargetDescription target) {
        super(target);
    }

    @Override
    protected String registerName(Register register, PlatformKind kind) {
        return AMD64Assembler.operand(register, AVXKind.getRegisterSize((AMD64Kind) kind)).toString();
    }

    @Override
    public AbstractAddress makeDataSectionAddress(int index) {
        // The address is only a named string here; the real assembler gives a RIP-relative
        // AMD64Address.
        return new AMD64Address("rip+data" + index);
    }
}

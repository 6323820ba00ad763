/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.asm.aarch64;

import org.graalvm.compiler.asm.AbstractAddress;

import jdk.vm.ci.code.Register;

/** A memory operand of AArch64: a base register, or an item of the data section. */
public class AArch64Address extends AbstractAddress {
    private final String text;

    AArch64Address(String text) {
        this.text = text;
    }

    /** The address held in the base register, for a transfer of the given number of bits. */
    public static AArch64Address createBaseRegisterOnlyAddress(int bitMemoryTransferSize, Register base) {
        return new AArch64Address("[x" + base.name.substring(1) + "]");
    }

    /** The address held in the base register, which then advances by imm bytes. */
    public static AArch64Address createPostIndexedImmediateAddress(Register base, int imm) {
        return new AArch64Address("[x" + base.name.substring(1) + "], #" + imm);
    }

    /** The address in the base register plus imm bytes, written back to the base register before the access. */
    public static AArch64Address createPreIndexedImmediateAddress(Register base, int imm) {
        return new AArch64Address("[x" + base.name.substring(1) + ", #" + imm + "]!");
    }

    @Override
    public String toString() {
        return text;
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.asm.amd64;

import org.graalvm.compiler.asm.AbstractAddress;

import jdk.vm.ci.code.Register;

/** A memory operand: a base register and a displacement, or an item of the data section. */
public class AMD64Address extends AbstractAddress {
    private final Register base;
    private final int displacement;
    private final String label;

    public AMD64Address(Register base) {
        this(base, 0);
    }

    public AMD64Address(Register base, int displacement) {
        this.base = base;
        this.displacement = displacement;
        this.label = null;
    }

    AMD64Address(String label) {
        this.base = null;
        this.displacement = 0;
        this.label = label;
    }

    @Override
    public String toString() {
        if (label != null) {
            return "[" + label + "]";
        }
        return "[" + base + (displacement == 0 ? "" : (displacement > 0 ? "+" : "") + displacement) + "]";
    }
}

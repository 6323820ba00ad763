/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.asm.amd64;

import org.graalvm.compiler.asm.AbstractAddress;

import jdk.vm.ci.code.Register;

/** A memory operand: a base register and a displacement, or an item of the data section. */
public class AMD64Address extends AbstractAddress {
    private final Register base;
    private final Register index;
    private final int scale;
    private final int displacement;
    private final String label;

    public AMD64Address(Register base, int displacement) {
        this(base, null, 1, displacement);
    }

    /** base + index * scale + displacement, with a scale of 1, 2, 4 or 8. */
    public AMD64Address(Register base, Register index, int scale, int displacement) {
        this.base = base;
        this.index = index;
        // Any int is stored as the scale here, unchecked, while Graal's address takes a scale
        // enum, so only 1, 2, 4 or 8 can reach it there.
        this.scale = scale;
        this.displacement = displacement;
        this.label = null;
    }

    AMD64Address(String label) {
        this.base = null;
        this.index = null;
        this.scale = 1;
        this.displacement = 0;
        this.label = label;
    }

    @Override
    public String toString() {
        if (label != null) {
            return "[" + label + "]";
        }
        return "[" + base + (index == null ? "" : "+" + index + "*" + scale) + (displacement == 0 ? "" : (displacement > 0 ? "+" : "") + displacement) + "]";
    }
}

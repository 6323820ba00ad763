/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.asm.aarch64;

import jdk.vm.ci.aarch64.AArch64Kind;

/** The Advanced SIMD vector kinds of AArch64. */
public class ASIMDKind {
    /** The kind with the given number of lanes of the given element kind; a length of 1 gives the element kind. */
    public static AArch64Kind getASIMDKind(AArch64Kind base, int length) {
        for (AArch64Kind kind : AArch64Kind.values()) {
            if (kind.getScalar() == base && kind.getVectorLength() == length) {
                return kind;
            }
        }
        // An unmatched pair throws IllegalArgumentException in this stub, where Graal raises a
        // GraalError instead.
        throw new IllegalArgumentException("no ASIMD kind of " + length + " x " + base);
    }
}

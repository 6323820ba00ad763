/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.asm.aarch64;

public class AArch64ASIMDAssembler {
    public static class ASIMDSize {
    }
    public static class ElementSize {
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.asm.aarch64;

public class AArch64MacroAssembler {
    public static class ScratchRegister {
    }
}

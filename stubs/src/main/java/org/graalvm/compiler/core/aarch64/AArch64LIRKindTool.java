/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.aarch64;

import org.graalvm.compiler.core.common.LIRKind;
import org.graalvm.compiler.core.common.spi.LIRKindTool;

import jdk.vm.ci.aarch64.AArch64Kind;

/** The platform kinds of AArch64 for the basic value kinds. */
public class AArch64LIRKindTool implements LIRKindTool {
    @Override
    public LIRKind getIntegerKind(int bits) {
        if (bits <= 8) {
            return LIRKind.value(AArch64Kind.BYTE);
        } else if (bits <= 16) {
            return LIRKind.value(AArch64Kind.WORD);
        } else if (bits <= 32) {
            return LIRKind.value(AArch64Kind.DWORD);
        }
        return LIRKind.value(AArch64Kind.QWORD);
    }

    @Override
    public LIRKind getFloatingKind(int bits) {
        // Any width but 32 gives DOUBLE here; the real tool accepts only 32 and 64.
        return LIRKind.value(bits == 32 ? AArch64Kind.SINGLE : AArch64Kind.DOUBLE);
    }

    @Override
    public LIRKind getObjectKind() {
        return LIRKind.reference(AArch64Kind.QWORD);
    }

    @Override
    public LIRKind getNarrowOopKind() {
        return LIRKind.compressedReference(AArch64Kind.DWORD);
    }
}

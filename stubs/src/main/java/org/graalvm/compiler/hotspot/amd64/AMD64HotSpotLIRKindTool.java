/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.hotspot.amd64;

import org.graalvm.compiler.core.common.LIRKind;
import org.graalvm.compiler.core.common.spi.LIRKindTool;

import jdk.vm.ci.amd64.AMD64Kind;

/** The platform kinds of AMD64 for the basic value kinds. */
public class AMD64HotSpotLIRKindTool implements LIRKindTool {
    @Override
    public LIRKind getIntegerKind(int bits) {
        if (bits <= 8) {
            return LIRKind.value(AMD64Kind.BYTE);
        } else if (bits <= 16) {
            return LIRKind.value(AMD64Kind.WORD);
        } else if (bits <= 32) {
            return LIRKind.value(AMD64Kind.DWORD);
        }
        // Any width over 32 bits gives QWORD here, even over 64, where the host's tool accepts at
        // most 64.
        return LIRKind.value(AMD64Kind.QWORD);
    }

    @Override
    public LIRKind getFloatingKind(int bits) {
        // Any width but 32 gives DOUBLE here; the host's tool takes only 32 and 64 and fails on
        // the rest.
        return LIRKind.value(bits == 32 ? AMD64Kind.SINGLE : AMD64Kind.DOUBLE);
    }

    @Override
    public LIRKind getObjectKind() {
        return LIRKind.reference(AMD64Kind.QWORD);
    }

    @Override
    public LIRKind getNarrowOopKind() {
        return LIRKind.compressedReference(AMD64Kind.DWORD);
    }
}

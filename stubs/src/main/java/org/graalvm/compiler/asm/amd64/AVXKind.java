/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.asm.amd64;

import jdk.vm.ci.amd64.AMD64Kind;
import jdk.vm.ci.meta.Value;

/** The AVX vector kinds of AMD64 and the register sizes that hold them. */
public class AVXKind {
    /** The size of the data an AVX instruction works on: the low 4 or 8 bytes, or a whole XMM, YMM or ZMM register. */
    public enum AVXSize {
        DWORD(4),
        QWORD(8),
        XMM(16),
        YMM(32),
        ZMM(64);

        private final int bytes;

        AVXSize(int bytes) {
            this.bytes = bytes;
        }

        public int getBytes() {
            return bytes;
        }
    }

    /** The size of the data of the kind: DWORD and QWORD for 4 and 8 bytes, else the register it fills. */
    public static AVXSize getDataSize(AMD64Kind kind) {
        switch (kind.getSizeInBytes()) {
            case 4:
                return AVXSize.DWORD;
            case 8:
                return AVXSize.QWORD;
            default:
                return getRegisterSize(kind);
        }
    }

    /** The smallest vector register that holds the kind: XMM for 16 bytes and less. */
    public static AVXSize getRegisterSize(AMD64Kind kind) {
        int bytes = kind.getSizeInBytes();
        if (bytes > 32) {
            return AVXSize.ZMM;
        } else if (bytes > 16) {
            return AVXSize.YMM;
        }
        return AVXSize.XMM;
    }

    public static AVXSize getRegisterSize(Value value) {
        return getRegisterSize((AMD64Kind) value.getPlatformKind());
    }

    /** The kind with the given number of lanes of the given element kind; a length of 1 gives the element kind. */
    public static AMD64Kind getAVXKind(AMD64Kind base, int length) {
        for (AMD64Kind kind : AMD64Kind.values()) {
            if (kind.getScalar() == base && kind.getVectorLength() == length && !kind.isMask()) {
                return kind;
            }
        }
        // An unknown combination throws IllegalArgumentException here; the real AVXKind raises a
        // GraalError instead.
        throw new IllegalArgumentException("no AVX kind of " + length + " x " + base);
    }

    /** The kind of the same elements that fills a register of the given size. */
    public static AMD64Kind changeSize(AMD64Kind kind, AVXSize newSize) {
        AMD64Kind scalar = kind.getScalar();
        return getAVXKind(scalar, newSize.getBytes() / scalar.getSizeInBytes());
    }

    /** The integer kind of the lane-wise mask that a compare of vectors of the kind gives: same lane count and lane size. */
    public static AMD64Kind getMaskKind(AMD64Kind kind) {
        AMD64Kind scalar = kind.getScalar();
        AMD64Kind integer = scalar == AMD64Kind.SINGLE ? AMD64Kind.DWORD : scalar == AMD64Kind.DOUBLE ? AMD64Kind.QWORD : scalar;
        return getAVXKind(integer, kind.getVectorLength());
    }
}

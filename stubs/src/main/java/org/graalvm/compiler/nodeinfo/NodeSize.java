/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodeinfo;

/** Estimated code size of a node. */
public enum NodeSize {
    SIZE_UNKNOWN(0),
    SIZE_UNSET(0),
    SIZE_IGNORED(0),
    SIZE_0(0),
    SIZE_1(1),
    SIZE_2(2),
    SIZE_4(4),
    SIZE_8(8),
    SIZE_16(16),
    SIZE_32(32),
    SIZE_64(64),
    SIZE_128(128),
    SIZE_256(256),
    SIZE_512(512),
    SIZE_1024(1024);

    public final int value;

    NodeSize(int value) {
        this.value = value;
    }
}

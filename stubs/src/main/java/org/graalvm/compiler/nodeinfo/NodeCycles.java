/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodeinfo;

/** Estimated latency of a node, in cycles. */
public enum NodeCycles {
    CYCLES_UNKNOWN(0),
    CYCLES_UNSET(0),
    CYCLES_IGNORED(0),
    CYCLES_0(0),
    CYCLES_1(1),
    CYCLES_2(2),
    CYCLES_4(4),
    CYCLES_8(8),
    CYCLES_16(16),
    CYCLES_32(32),
    CYCLES_64(64),
    CYCLES_128(128),
    CYCLES_256(256),
    CYCLES_512(512),
    CYCLES_1024(1024);

    public final int value;

    NodeCycles(int value) {
        this.value = value;
    }

    /** False for the cycles of a node that states none or cannot state them. */
    public boolean isValueKnown() {
        return this != CYCLES_UNKNOWN && this != CYCLES_UNSET;
    }
}

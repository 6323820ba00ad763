/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.memory;

/** An access to the Java heap, which may need a GC barrier. */
public interface OnHeapMemoryAccess extends MemoryAccess {
    enum BarrierType {
        NONE,
        FIELD,
        ARRAY,
        UNKNOWN,
        WEAK_FIELD,
        PHANTOM_REFERENCED,
        POST_INIT_WRITE
    }

    BarrierType getBarrierType();
}

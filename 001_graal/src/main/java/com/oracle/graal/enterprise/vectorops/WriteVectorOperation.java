/*
 * Advertises WriteNode under the name Write. Like the other NodeClassOperation subclasses, it
 * never matches anything itself.
 */
package com.oracle.graal.enterprise.vectorops;

import org.graalvm.compiler.nodes.memory.WriteNode;

/**
 * Names the writes a target stores as vectors. Writes are packed by the SIMD phase's own store
 * grouping, so this operation matches no single write.
 */
public class WriteVectorOperation extends NodeClassOperation {
    public WriteVectorOperation() {
        super("Write", WriteNode.TYPE);
    }
}

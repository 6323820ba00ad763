/*
 * Advertises ReadNode and FloatingReadNode under the name Read, so both fixed and floating reads
 * count as vectorizable node classes.
 */
package com.oracle.graal.enterprise.vectorops;

import org.graalvm.compiler.nodes.memory.FloatingReadNode;
import org.graalvm.compiler.nodes.memory.ReadNode;

/**
 * Names the reads a target loads as vectors. Reads are packed by the SIMD phase's own load
 * grouping, so this operation matches no single read.
 */
public class ReadVectorOperation extends NodeClassOperation {
    public ReadVectorOperation() {
        super("Read", ReadNode.TYPE, FloatingReadNode.TYPE);
    }
}

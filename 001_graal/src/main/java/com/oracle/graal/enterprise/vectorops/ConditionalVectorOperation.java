/*
 * Registers ConditionalNode as a vectorizable node class under the name Conditional and inherits
 * the always-null match results of NodeClassOperation.
 */
package com.oracle.graal.enterprise.vectorops;

import org.graalvm.compiler.nodes.calc.ConditionalNode;

/**
 * Names the selects a target computes as vectors. It matches no single select, so the block
 * vectorizer leaves selects scalar.
 */
public class ConditionalVectorOperation extends NodeClassOperation {
    public ConditionalVectorOperation() {
        super("Conditional", ConditionalNode.TYPE);
    }
}

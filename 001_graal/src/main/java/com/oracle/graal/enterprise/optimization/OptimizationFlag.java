package com.oracle.graal.enterprise.optimization;

/**
 * Optimizations that an inlining target asks for in its callee graph. No optimization asks yet,
 * so a target's set is empty.
 */
public enum OptimizationFlag {
}

package com.oracle.graal.enterprise.markers;

/**
 * Marks a node that keeps the loop holding it from being partially unrolled.
 */
public interface UnrollBlockingNode {
}

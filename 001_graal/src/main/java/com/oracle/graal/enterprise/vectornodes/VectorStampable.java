package com.oracle.graal.enterprise.vectornodes;

/**
 * Marks a node whose stamp is a vector stamp over the stamp of a scalar value.
 */
public interface VectorStampable {
}

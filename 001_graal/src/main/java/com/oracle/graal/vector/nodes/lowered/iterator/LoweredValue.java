package com.oracle.graal.vector.nodes.lowered.iterator;

/**
 * A vector value lowered to the values of the target at one position of the graph.
 */
public interface LoweredValue {
}

/*
 * Compares a graph's node count with a fixed threshold; a count equal to the threshold counts as
 * above, so the two checks always give opposite answers.
 */
package com.oracle.graal.enterprise.m;

import org.graalvm.compiler.nodes.StructuredGraph;

/**
 * A threshold compare on the node count.
 */
public class NodeCountThreshold {
    private final int threshold;

    public NodeCountThreshold(int threshold) {
        this.threshold = threshold;
    }

    public boolean isAboveThreshold(StructuredGraph graph) {
        return graph.getNodeCount() >= threshold;
    }

    public boolean isBelowThreshold(StructuredGraph graph) {
        return !(isAboveThreshold(graph));
    }
}

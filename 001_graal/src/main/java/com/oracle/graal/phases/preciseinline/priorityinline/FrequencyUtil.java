/*
 * Supplies two numbers the inlining tree scores with: a frequency clamped from below, and a graph
 * size estimate that can include a receiver type check. Both are static helpers with no shared
 * state.
 */
package com.oracle.graal.phases.preciseinline.priorityinline;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.FrameState;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.StartNode;
import org.graalvm.compiler.nodes.StructuredGraph;

/**
 * Frequencies and sizes as the inlining tree uses them.
 */
public final class FrequencyUtil {

    /** The lowest frequency a call gets, so that relative frequencies stay finite. */
    public static final double MIN_FREQUENCY = 1.0E-4;

    /** The size of the type check that guards a call inlined for one receiver type. */
    public static final int TYPE_CHECK_SIZE = 2;

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private FrequencyUtil() {
    }

    /** A frequency below MIN_FREQUENCY, or NaN, becomes MIN_FREQUENCY. */
    public static double normalize(double frequency) {
        // The negated comparison also catches NaN, because every comparison with NaN is false.
        // Example: 0.00001 and NaN both give 0.0001, while 0.5 is returned unchanged.
        if (!(frequency >= MIN_FREQUENCY)) {
            return MIN_FREQUENCY;
        }
        return frequency;
    }

    /**
     * The size the graph adds where it is inlined: each node counts its estimated size, at least 1;
     * the start, the parameters and the frame states count nothing.
     *
     * @param typeCheck whether the call needs a check of the receiver's type
     */
    public static int estimateSize(StructuredGraph graph, boolean typeCheck) {
        int size = typeCheck ? TYPE_CHECK_SIZE : 0;
        // Example: a graph of a start, two parameters, a frame state and three nodes estimated at
        // 0, 2 and 4 counts 1 + 2 + 4 = 7, or 9 with the type check.
        for (Node node : graph.getNodes()) {
            if (!(node instanceof StartNode || node instanceof ParameterNode || node instanceof FrameState)) {
                size += Math.max(1, node.estimatedNodeSize().value);
            }
        }
        return size;
    }
}

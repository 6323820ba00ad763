/*
 * Supplies the canonicalizer hook used by the enterprise tiers; the hook built here leaves every
 * node as it is.
 */
package com.oracle.graal.enterprise.loops;

import org.graalvm.compiler.phases.common.CanonicalizerPhase.CustomSimplification;

/**
 * Creates the custom simplification that the enterprise tiers add to their canonicalizer. Nothing
 * in the project names a simplification beyond the nodes' own canonicalizations, so the one
 * created here changes no node.
 */
public final class SimplificationFactory {
    private SimplificationFactory() {
    }

    public static CustomSimplification create() {
        // The lambda ignores both the node and the tool.
        return (node, tool) -> {
        };
    }
}

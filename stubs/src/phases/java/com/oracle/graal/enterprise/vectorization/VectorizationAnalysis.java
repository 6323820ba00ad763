/* Stand-in of a whole optimization that the tiers only construct: the loop vectorizer's analysis, which finds no vectorizable loop. */
package com.oracle.graal.enterprise.vectorization;

import org.graalvm.compiler.nodes.loop.LoopEx;
import org.graalvm.compiler.nodes.spi.CoreProviders;

/** Decides whether the loop vectorizer can vectorize a loop; non-null means it can. */
public final class VectorizationAnalysis {
    private VectorizationAnalysis() {
    }

    public static Object analyze(LoopEx loop, boolean quick, CoreProviders providers) {
        return null;
    }
}

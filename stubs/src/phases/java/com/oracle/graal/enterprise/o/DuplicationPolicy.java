/* Stand-in of a whole optimization that the tiers only construct: the constructor they call and its option keys; run leaves the graph as it is. */
package com.oracle.graal.enterprise.o;

/** How deep the duplication simulation may iterate per invocation. */
public final class DuplicationPolicy {
    private DuplicationPolicy() {
    }

    public static DuplicationPolicy create(int maxIterationDepth) {
        return new DuplicationPolicy();
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.loop.phases;

import org.graalvm.compiler.nodes.loop.LoopEx;

/** Transformations of single loops. */
public final class LoopTransformations {
    private LoopTransformations() {
    }

    /**
     * Peels the first iteration off the loop. Copying loop bodies is a host transformation the
     * stand-in leaves out: it only records on the loop begin that the loop was peeled, so callers
     * that peel at most once see it done.
     */
    public static void peel(LoopEx loop) {
        loop.loopBegin().incrementPeelings();
    }
}

/* Stand-in of a whole optimization that the tiers only construct: the constructor they call and its option keys; run leaves the graph as it is. */
package com.oracle.graal.enterprise.o;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.loop.LoopEx;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;

/** Tail duplication of merges, simulated first (DuplicationOptions holds its option keys). */
public class DuplicationPhase extends BasePhase<CoreProviders> {
    /** The default limit of duplications per merge. */
    public static final int DEFAULT_SETTINGS = 1;

    /** Tells for a loop whether the duplication may simplify it. */
    public interface LoopSimplification {
        boolean simplify(LoopEx loop, StructuredGraph graph, CoreProviders providers);
    }

    public DuplicationPhase(DuplicationPolicy policy, boolean highTier, boolean withCleanup, int duplicationLimit, CanonicalizerPhase canonicalizer, LoopSimplification loopSimplification,
                    OptionValues options) {
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
    }
}

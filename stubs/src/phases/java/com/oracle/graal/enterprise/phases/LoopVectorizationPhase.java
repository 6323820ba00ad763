/* Stand-in of a whole optimization that the tiers only construct: the constructor they call and its option keys; run leaves the graph as it is. */
package com.oracle.graal.enterprise.phases;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.options.OptionKey;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;

public class LoopVectorizationPhase extends BasePhase<CoreProviders> {
    public static class LoopVectorizationOptions {
        // @formatter:off
        public static final OptionKey<Boolean> VectorizeConditional = new OptionKey<>(true);
        public static final OptionKey<Boolean> VectorizeDeopts = new OptionKey<>(true);
        public static final OptionKey<Boolean> VectorizeFoldShaped = new OptionKey<>(true);
        public static final OptionKey<Boolean> VectorizeGather = new OptionKey<>(true);
        public static final OptionKey<Boolean> VectorizeLoops = new OptionKey<>(true);
        public static final OptionKey<Boolean> VectorizeMapShaped = new OptionKey<>(true);
        public static final OptionKey<Boolean> VectorizeNegativeStride = new OptionKey<>(true);
        public static final OptionKey<Boolean> VectorizeSafepoints = new OptionKey<>(true);
        public static final OptionKey<Boolean> VectorizeSequence = new OptionKey<>(true);
        public static final OptionKey<Boolean> VerifyLoopVectorization = new OptionKey<>(false);
        // @formatter:on
    }

    public LoopVectorizationPhase(boolean vectorizeDeopts, CanonicalizerPhase canonicalizer) {
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
    }
}

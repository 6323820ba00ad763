/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.virtual.phases.ea;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;

/** Host escape analysis with an optional cleanup run after it; the stand-in leaves the graph as it is. */
public class PartialEscapePhase extends BasePhase<CoreProviders> {
    private final BasePhase<CoreProviders> cleanupPhase;
    private boolean finalPEA;

    /**
     * Ignores iterative, canonicalizer and options, which the host phase uses to repeat the
     * analysis while it changes the graph and to canonicalize after it.
     */
    public PartialEscapePhase(boolean iterative, CanonicalizerPhase canonicalizer, BasePhase<CoreProviders> cleanupPhase, OptionValues options) {
        this.cleanupPhase = cleanupPhase;
    }

    public BasePhase<CoreProviders> getCleanupPhase() {
        return cleanupPhase;
    }

    public PartialEscapePhase setFinalPEA() {
        this.finalPEA = true;
        return this;
    }

    public boolean isFinalPEA() {
        return finalPEA;
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
    }
}

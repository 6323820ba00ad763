/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.common;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.options.OptionKey;
import org.graalvm.compiler.phases.BasePhase;

/** Host phase counting nodes at one stage; the stand-in leaves the graph as it is. */
public class NodeCounterPhase extends BasePhase<CoreProviders> {
    public static class Options {
        public static final OptionKey<Boolean> NodeCounters = new OptionKey<>(false);
    }

    public enum Stage {
        EARLY,
        LATE
    }

    private final Stage stage;

    public NodeCounterPhase(Stage stage) {
        this.stage = stage;
    }

    public Stage getStage() {
        return stage;
    }

    /**
     * Empty in this stub; Graal's phase counts the graph's nodes.
     */
    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.spi;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.loop.LoopsData;

/** Hands out the loop analysis of a graph. */
public class LoopsDataProvider {
    public LoopsData getLoopsData(StructuredGraph graph) {
        return new LoopsData(graph);
    }
}

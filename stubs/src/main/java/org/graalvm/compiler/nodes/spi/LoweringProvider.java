/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.spi;

import org.graalvm.compiler.graph.Node;

/** Lowers nodes for a target. */
public interface LoweringProvider {
    void lower(Node n, LoweringTool tool);
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.spi;

import org.graalvm.compiler.graph.Node;

public interface SimplifierTool extends CanonicalizerTool {
    void deleteBranch(Node branch);

    void addToWorkList(Node node);

    void removeIfUnused(Node node);
}

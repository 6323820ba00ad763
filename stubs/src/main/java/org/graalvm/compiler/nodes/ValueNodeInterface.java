/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.graph.NodeInterface;

public interface ValueNodeInterface extends NodeInterface {
    @Override
    ValueNode asNode();
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.spi;

import org.graalvm.compiler.graph.NodeInterface;
import org.graalvm.compiler.nodes.ValueNode;

/** A node that stands for another value. */
public interface Proxy extends NodeInterface {
    ValueNode getOriginalNode();
}

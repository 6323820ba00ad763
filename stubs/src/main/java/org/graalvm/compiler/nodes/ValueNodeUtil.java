/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.graph.NodeInterface;

public final class ValueNodeUtil {
    private ValueNodeUtil() {
    }

    public static ValueNode asNode(NodeInterface node) {
        return node == null ? null : (ValueNode) node.asNode();
    }
}

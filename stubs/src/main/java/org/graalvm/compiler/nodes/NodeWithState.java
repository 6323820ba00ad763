/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

/** The same as {@link org.graalvm.compiler.nodes.spi.NodeWithState}, under the name the state splits use. */
public interface NodeWithState extends org.graalvm.compiler.nodes.spi.NodeWithState {
}

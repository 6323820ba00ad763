/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.graph;

/** An interface that only nodes implement. */
public interface NodeInterface {
    Node asNode();
}

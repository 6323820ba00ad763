/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.graph;

/** Marks node classes that a graph can list by type. */
public interface IterableNodeType {
}

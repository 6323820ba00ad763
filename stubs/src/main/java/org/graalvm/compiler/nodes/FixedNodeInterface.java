/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

public interface FixedNodeInterface extends ValueNodeInterface {
    @Override
    FixedNode asNode();
}

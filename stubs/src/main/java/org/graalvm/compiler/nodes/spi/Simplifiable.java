/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.spi;

/** A node that may change the graph around itself when simplified. */
public interface Simplifiable {
    void simplify(SimplifierTool tool);
}

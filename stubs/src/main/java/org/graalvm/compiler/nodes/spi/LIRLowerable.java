/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.spi;

/** A node that emits LIR itself. */
public interface LIRLowerable {
    void generate(NodeLIRBuilderTool gen);
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.spi;

/** A node that the lowering phase replaces by lower-level nodes. */
public interface Lowerable {
    default void lower(LoweringTool tool) {
        tool.getLowerer().lower(asNodeForLowering(), tool);
    }

    private org.graalvm.compiler.graph.Node asNodeForLowering() {
        return (org.graalvm.compiler.graph.Node) this;
    }
}

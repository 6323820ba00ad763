/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.spi;

/** A node that escape analysis can apply to virtual objects through the tool. */
public interface Virtualizable {
    void virtualize(VirtualizerTool tool);
}

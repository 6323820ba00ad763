/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.spi;

public interface SimplifierTool extends CanonicalizerTool {
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.spi;

/** What a node may ask while it canonicalizes itself. */
public interface CanonicalizerTool extends CoreProviders {
}

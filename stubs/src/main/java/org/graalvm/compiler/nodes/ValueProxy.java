/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.nodes.spi.Proxy;

/** A proxy of a value that may also act as a guard. */
public interface ValueProxy extends Proxy {
}

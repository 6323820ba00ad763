/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.memory;

import org.graalvm.compiler.nodes.ValueNodeInterface;

/** A node that changes memory. */
public interface MemoryKill extends ValueNodeInterface {
}

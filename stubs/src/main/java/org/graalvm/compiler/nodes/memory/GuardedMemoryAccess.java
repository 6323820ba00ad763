/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.memory;

import org.graalvm.compiler.nodes.extended.GuardedNode;

public interface GuardedMemoryAccess extends MemoryAccess, GuardedNode {
}

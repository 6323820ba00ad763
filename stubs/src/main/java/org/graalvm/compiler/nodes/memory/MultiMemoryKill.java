/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.memory;

import org.graalvm.word.LocationIdentity;

/** A memory kill of several locations. */
public interface MultiMemoryKill extends MemoryKill {
    LocationIdentity[] getKilledLocationIdentities();
}

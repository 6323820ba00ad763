/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.memory;

import org.graalvm.compiler.graph.NodeInterface;
import org.graalvm.word.LocationIdentity;

/** A node that reads or writes memory at a location, after the last kill of that location. */
public interface MemoryAccess extends NodeInterface {
    LocationIdentity getLocationIdentity();

    default MemoryKill getLastLocationAccess() {
        return null;
    }

    default void setLastLocationAccess(MemoryKill lla) {
    }
}

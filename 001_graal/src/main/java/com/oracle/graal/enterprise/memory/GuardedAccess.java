/*
 * Exposes a guarded link of a memory chain, so walkers can step through linked guarded accesses
 * back to the start.
 */
package com.oracle.graal.enterprise.memory;

import org.graalvm.compiler.nodes.extended.GuardingNode;
import org.graalvm.compiler.nodes.memory.MemoryKill;

/**
 * A link of a memory chain that carries a guard: the kill it stands for, and the link before it.
 */
public interface GuardedAccess extends MemoryKill {
    MemoryKill getKill();

    /**
     * The link before this one, which may be another guarded access, or null.
     */
    MemoryKill getPrevious();

    /**
     * The guard that protects this access.
     */
    GuardingNode getGuard();
}

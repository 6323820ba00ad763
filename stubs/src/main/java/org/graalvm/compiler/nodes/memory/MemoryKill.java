/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.memory;

import org.graalvm.compiler.nodes.ValueNodeInterface;

/** A node that changes memory. */
public interface MemoryKill extends ValueNodeInterface {
    static boolean isSingleMemoryKill(org.graalvm.compiler.graph.Node n) {
        return n instanceof SingleMemoryKill;
    }

    static boolean isMultiMemoryKill(org.graalvm.compiler.graph.Node n) {
        return n instanceof MultiMemoryKill;
    }

    static boolean isMemoryKill(org.graalvm.compiler.graph.Node n) {
        return n instanceof MemoryKill;
    }

    static SingleMemoryKill asSingleMemoryKill(org.graalvm.compiler.graph.Node n) {
        return (SingleMemoryKill) n;
    }

    static MultiMemoryKill asMultiMemoryKill(org.graalvm.compiler.graph.Node n) {
        return (MultiMemoryKill) n;
    }
}

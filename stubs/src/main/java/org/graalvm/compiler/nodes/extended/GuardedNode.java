/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.extended;

import org.graalvm.compiler.nodes.ValueNodeInterface;

/** A node that depends on a guard. */
public interface GuardedNode extends ValueNodeInterface {
    GuardingNode getGuard();
}

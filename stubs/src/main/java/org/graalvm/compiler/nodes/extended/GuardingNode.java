/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.extended;

import org.graalvm.compiler.nodes.ValueNodeInterface;

/** A node that guards others: they may only run where it holds. */
public interface GuardingNode extends ValueNodeInterface {
}

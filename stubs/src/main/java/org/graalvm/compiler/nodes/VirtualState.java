/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeClass;

/** State attached to nodes for deoptimization. */
public abstract class VirtualState extends ValueNode {
    /**
     * Graal's VirtualState extends Node directly; in this stub it is a ValueNode that carries a
     * stamp.
     */
    protected VirtualState(NodeClass<? extends VirtualState> c, Stamp stamp) {
        super(c, stamp);
    }
}

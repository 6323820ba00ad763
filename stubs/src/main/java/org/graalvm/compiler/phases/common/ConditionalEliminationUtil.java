/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.common;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;

/** Stamps that conditional elimination may rely on when it compares two values. */
public final class ConditionalEliminationUtil {
    private ConditionalEliminationUtil() {
    }

    /** The stamp of the value that is being narrowed. */
    public static Stamp getSafeStamp(ValueNode x) {
        return x.stamp(NodeView.DEFAULT);
    }

    /** The stamp of the value the narrowed one is compared against. */
    public static Stamp getOtherSafeStamp(ValueNode x) {
        return x.stamp(NodeView.DEFAULT);
    }
}

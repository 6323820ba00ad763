/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.util;

import org.graalvm.compiler.core.common.type.PrimitiveStamp;
import org.graalvm.compiler.nodes.LogicNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.IntegerLessThanNode;

/** Builds signed integer operations of one bit width. */
public final class SignedIntegerHelper {
    private final int bits;

    public SignedIntegerHelper(int bits) {
        this.bits = bits;
    }

    /** The signed {@code x < y}. */
    public LogicNode createCompareNode(ValueNode x, ValueNode y, NodeView view) {
        assert PrimitiveStamp.getBits(x.stamp(view)) == bits : x + " is not " + bits + " bits wide";
        return IntegerLessThanNode.create(x, y, view);
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.aarch64;

import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.FloatingNode;

/** The address of base + offset, as AArch64 addressing uses it. */
public class AArch64PointerAddNode extends FloatingNode {
    public static final NodeClass<AArch64PointerAddNode> TYPE = NodeClass.create(AArch64PointerAddNode.class);

    @Input ValueNode base;
    @Input ValueNode offset;

    /**
     * This node has no LIR lowering here; the real node lowers itself to an add.
     */
    public AArch64PointerAddNode(ValueNode base, ValueNode offset) {
        super(TYPE, base.stamp(NodeView.DEFAULT));
        this.base = base;
        this.offset = offset;
    }
}

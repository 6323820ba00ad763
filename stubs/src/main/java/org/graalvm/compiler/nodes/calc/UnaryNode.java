/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.calc;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.spi.Canonicalizable;

/** A floating node computed from one input. */
public abstract class UnaryNode extends FloatingNode implements Canonicalizable.Unary<ValueNode> {
    @Input protected ValueNode value;

    protected UnaryNode(NodeClass<? extends UnaryNode> c, Stamp stamp, ValueNode value) {
        super(c, stamp);
        this.value = value;
    }

    @Override
    public ValueNode getValue() {
        return value;
    }

    /** The stamp for an input of the given stamp; by default the node keeps its own. */
    public Stamp foldStamp(Stamp newStamp) {
        return stamp;
    }

    @Override
    public boolean inferStamp() {
        return updateStamp(foldStamp(value.stamp(NodeView.DEFAULT)));
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.calc;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.spi.Canonicalizable;

/** A floating node computed from three inputs. */
public abstract class TernaryNode extends FloatingNode implements Canonicalizable.Ternary<ValueNode> {
    @Input protected ValueNode x;
    @Input protected ValueNode y;
    @Input protected ValueNode z;

    protected TernaryNode(NodeClass<? extends TernaryNode> c, Stamp stamp, ValueNode x, ValueNode y, ValueNode z) {
        super(c, stamp);
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public ValueNode getX() {
        return x;
    }

    @Override
    public ValueNode getY() {
        return y;
    }

    @Override
    public ValueNode getZ() {
        return z;
    }

    public abstract Stamp foldStamp(Stamp stampX, Stamp stampY, Stamp stampZ);

    @Override
    public boolean inferStamp() {
        return updateStamp(foldStamp(x.stamp(NodeView.DEFAULT), y.stamp(NodeView.DEFAULT), z.stamp(NodeView.DEFAULT)));
    }
}

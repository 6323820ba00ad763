/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.calc;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.spi.Canonicalizable;

/** A floating node computed from two inputs. */
public abstract class BinaryNode extends FloatingNode implements Canonicalizable.Binary<ValueNode> {
    @Input protected ValueNode x;
    @Input protected ValueNode y;

    protected BinaryNode(NodeClass<? extends BinaryNode> c, Stamp stamp, ValueNode x, ValueNode y) {
        super(c, stamp);
        this.x = x;
        this.y = y;
    }

    @Override
    public ValueNode getX() {
        return x;
    }

    @Override
    public ValueNode getY() {
        return y;
    }

    public void setY(ValueNode v) {
        updateUsages(y, v);
        y = v;
    }

    public abstract Stamp foldStamp(Stamp stampX, Stamp stampY);

    @Override
    public boolean inferStamp() {
        return updateStamp(foldStamp(x.stamp(NodeView.DEFAULT), y.stamp(NodeView.DEFAULT)));
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodes.spi.Canonicalizable;

import jdk.vm.ci.meta.TriState;

/** A condition on two values. */
public abstract class BinaryOpLogicNode extends LogicNode implements Canonicalizable.Binary<ValueNode> {
    @Input protected ValueNode x;
    @Input protected ValueNode y;

    protected BinaryOpLogicNode(NodeClass<? extends BinaryOpLogicNode> c, ValueNode x, ValueNode y) {
        super(c);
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

    /** What the condition gives for values of these stamps, if the stamps alone decide. */
    public abstract TriState tryFold(Stamp xStamp, Stamp yStamp);

    public abstract Stamp getSucceedingStampForX(boolean negated, Stamp xStamp, Stamp yStamp);

    public abstract Stamp getSucceedingStampForY(boolean negated, Stamp xStamp, Stamp yStamp);
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.options.OptionValues;

import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;

/** A node that produces a value described by its stamp. */
public abstract class ValueNode extends Node implements ValueNodeInterface {
    protected Stamp stamp;

    protected ValueNode(NodeClass<? extends ValueNode> c, Stamp stamp) {
        super(c);
        this.stamp = stamp;
    }

    @Override
    public StructuredGraph graph() {
        return (StructuredGraph) super.graph();
    }

    @Override
    public ValueNode asNode() {
        return this;
    }

    public final Stamp stamp(NodeView view) {
        return view.stamp(this);
    }

    public void setStamp(Stamp stamp) {
        this.stamp = stamp;
    }

    /** Sets a new stamp and tells whether it differs from the old one. */
    public final boolean updateStamp(Stamp newStamp) {
        if (newStamp == null || newStamp.equals(stamp)) {
            return false;
        }
        stamp = newStamp;
        return true;
    }

    /** Recomputes the stamp from the inputs; true if it changed. */
    public boolean inferStamp() {
        return false;
    }

    public final JavaKind getStackKind() {
        return stamp.getStackKind();
    }

    public final boolean isConstant() {
        return this instanceof ConstantNode;
    }

    public final Constant asConstant() {
        return this instanceof ConstantNode ? ((ConstantNode) this).getValue() : null;
    }

    public final boolean isJavaConstant() {
        return isConstant() && ((ConstantNode) this).getValue() instanceof JavaConstant;
    }

    public final JavaConstant asJavaConstant() {
        Constant value = asConstant();
        return value instanceof JavaConstant ? (JavaConstant) value : null;
    }

    public OptionValues getOptions() {
        return graph().getOptions();
    }
}

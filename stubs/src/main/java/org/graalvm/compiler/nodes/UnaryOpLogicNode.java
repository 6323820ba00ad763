/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodes.spi.Canonicalizable;

import jdk.vm.ci.meta.TriState;

/** A condition on one value. */
public abstract class UnaryOpLogicNode extends LogicNode implements Canonicalizable.Unary<ValueNode> {
    @Input protected ValueNode value;

    protected UnaryOpLogicNode(NodeClass<? extends UnaryOpLogicNode> c, ValueNode value) {
        super(c);
        this.value = value;
    }

    @Override
    public ValueNode getValue() {
        return value;
    }

    /** What the condition gives for a value of this stamp, if the stamp alone decides. */
    public abstract TriState tryFold(Stamp valueStamp);

    /** The stamp the value has where the condition is known to be true (or false, if negated). */
    public abstract Stamp getSucceedingStampForValue(boolean negated);
}

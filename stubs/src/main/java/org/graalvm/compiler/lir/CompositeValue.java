/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir;

import java.util.function.UnaryOperator;

import jdk.vm.ci.meta.Value;
import jdk.vm.ci.meta.ValueKind;

/** An operand made of other values, such as an address of a base register and a displacement. */
public abstract class CompositeValue extends Value {
    protected CompositeValue(ValueKind<?> kind) {
        super(kind);
    }

    /** The same operand with each component replaced by what the procedure returns for it. */
    public abstract CompositeValue forEachComponent(UnaryOperator<Value> proc);
}

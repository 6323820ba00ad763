/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.loop;

import org.graalvm.compiler.nodes.ValueNode;

/** An induction variable computed from another one, its base. */
public abstract class DerivedInductionVariable extends InductionVariable {
    protected final InductionVariable base;

    protected DerivedInductionVariable(LoopEx loop, InductionVariable base) {
        super(loop);
        this.base = base;
    }

    public InductionVariable getBase() {
        return base;
    }

    /** The value this derivation gives when applied to {@code newBase}, in the graph. */
    public abstract ValueNode copyValue(InductionVariable newBase);

    /** This derivation applied to {@code newBase}, whose value is {@code newValue}. */
    public abstract InductionVariable copy(InductionVariable newBase, ValueNode newValue);
}

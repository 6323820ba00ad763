/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.common.calc;

/** The three conditions every comparison is reduced to. */
public enum CanonicalCondition {
    EQ(Condition.EQ),
    LT(Condition.LT),
    BT(Condition.BT);

    private final Condition condition;

    CanonicalCondition(Condition condition) {
        this.condition = condition;
    }

    public Condition asCondition() {
        return condition;
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.common.type;

/** A stamp with arithmetic operations. */
public abstract class ArithmeticStamp extends Stamp {
    private final ArithmeticOpTable ops;

    protected ArithmeticStamp(ArithmeticOpTable ops) {
        this.ops = ops;
    }

    public ArithmeticOpTable getOps() {
        return ops;
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.calc;

/** An arithmetic node whose low result bits depend only on the low bits of its inputs. */
public interface NarrowableArithmeticNode {
    default boolean isNarrowable(int resultBits) {
        return true;
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.common.cfg;

/** A control flow graph of blocks numbered in reverse postorder. */
public interface AbstractControlFlowGraph<T extends AbstractBlockBase<T>> {
    T[] getBlocks();

    /** True if a dominates b (every block dominates itself). */
    static boolean dominates(AbstractBlockBase<?> a, AbstractBlockBase<?> b) {
        AbstractBlockBase<?> current = b;
        while (current != null && current.getDominatorDepth() >= a.getDominatorDepth()) {
            if (current == a) {
                return true;
            }
            current = current.getDominator();
        }
        return false;
    }

    static AbstractBlockBase<?> commonDominator(AbstractBlockBase<?> a, AbstractBlockBase<?> b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        AbstractBlockBase<?> x = a;
        AbstractBlockBase<?> y = b;
        while (x != y) {
            if (x.getDominatorDepth() >= y.getDominatorDepth()) {
                x = x.getDominator();
            } else {
                y = y.getDominator();
            }
        }
        return x;
    }

    @SuppressWarnings("unchecked")
    static <T extends AbstractBlockBase<T>> T commonDominatorTyped(T a, T b) {
        return (T) commonDominator(a, b);
    }
}

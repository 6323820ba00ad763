/* Stand-in of the host collections API, written from its callers in this project. */
package org.graalvm.collections;

import java.util.Objects;

public final class Pair<L, R> {
    private final L left;
    private final R right;

    private Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    /**
     * Two nulls give a new pair here; the library returns its shared empty pair.
     */
    public static <L, R> Pair<L, R> create(L left, R right) {
        return new Pair<>(left, right);
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pair && Objects.equals(left, ((Pair<?, ?>) o).left) && Objects.equals(right, ((Pair<?, ?>) o).right);
    }

    @Override
    public int hashCode() {
        return Objects.hash(left, right);
    }

    @Override
    public String toString() {
        return "(" + left + ", " + right + ")";
    }
}

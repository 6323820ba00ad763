package com.oracle.graal.enterprise.merge;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Stack of {@link StoreCache.StoreKey}s backed by an {@link ArrayList}, supporting reverse
 * iteration without removing elements.
 */
public final class IdentityStack extends ArrayList<StoreCache.StoreKey> {

    private static final long serialVersionUID = 5607680034990650382L;

    public static IdentityStack create() {
        return new IdentityStack();
    }

    private static final int INITIAL_CAPACITY = 2;

    private IdentityStack() {
        super(INITIAL_CAPACITY);
    }

    private IdentityStack(IdentityStack other) {
        super(other);
    }

    /**
     * Copies the list of key references; the keys themselves are shared.
     */
    protected IdentityStack copy() {
        return new IdentityStack(this);
    }

    /**
     * Checks if given {@link IdentityStack} contains all the equal elements of {@code this}, in
     * the same order, and returns whether all of them have been matched.
     */
    public boolean isSubsequenceOf(IdentityStack other) {
        Iterator<StoreCache.StoreKey> second = other.iterator();
        outer: for (StoreCache.StoreKey e : this) {
            while (second.hasNext()) {
                if (second.next().equals(e)) {
                    continue outer;
                }
            }
            return false;
        }
        return true;
    }

    public ReverseIterator reverseIterator() {
        return new ReverseIterator();
    }

    /**
     * Walks from the last index down to 0 without removing anything. The start index is fixed at
     * creation, so later changes to the stack leave it stale. peek and pop on an exhausted
     * iterator throw. As an Iterable it returns itself and can be traversed only once.
     */
    public final class ReverseIterator implements Iterable<StoreCache.StoreKey>, Iterator {

        private int index;

        private ReverseIterator() {
            this.index = size() - 1;
        }

        public StoreCache.StoreKey peek() {
            return get(index);
        }

        public StoreCache.StoreKey pop() {
            return get(index--);
        }

        @Override
        public boolean hasNext() {
            return index >= 0;
        }

        @Override
        public Iterator<StoreCache.StoreKey> iterator() {
            return this;
        }

        @Override
        public Object next() {
            return pop();
        }
    }

    /**
     * Removes indices 0 through endIndex inclusive. An endIndex of 1 drops two elements, and -1
     * drops none.
     */
    void removeUpTo(int endIndex) {
        removeRange(0, endIndex + 1);
    }
}

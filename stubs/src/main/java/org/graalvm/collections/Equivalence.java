/* Stand-in of the host collections API, written from its callers in this project. */
package org.graalvm.collections;

/** Decides when two keys of an economic map or set are the same. */
public abstract class Equivalence {
    public static final Equivalence DEFAULT = new Equivalence() {
        @Override
        public boolean equals(Object a, Object b) {
            return a == null ? b == null : a.equals(b);
        }

        @Override
        public int hashCode(Object o) {
            return o == null ? 0 : o.hashCode();
        }
    };

    public static final Equivalence IDENTITY = new Equivalence() {
        @Override
        public boolean equals(Object a, Object b) {
            return a == b;
        }

        @Override
        public int hashCode(Object o) {
            return System.identityHashCode(o);
        }
    };

    protected Equivalence() {
    }

    public abstract boolean equals(Object a, Object b);

    public abstract int hashCode(Object o);
}

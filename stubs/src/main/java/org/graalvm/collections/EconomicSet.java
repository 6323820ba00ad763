/* Stand-in of the host collections API, written from its callers in this project. */
package org.graalvm.collections;

import java.util.Iterator;

/** An insertion-ordered set whose element equality is given by an {@link Equivalence}. */
public interface EconomicSet<E> extends UnmodifiableEconomicSet<E> {
    boolean add(E element);

    void remove(E element);

    void clear();

    default void addAll(Iterable<E> values) {
        for (E e : values) {
            add(e);
        }
    }

    default void removeAll(Iterable<E> values) {
        for (E e : values) {
            remove(e);
        }
    }

    static <E> EconomicSet<E> create() {
        return new Impl<>(Equivalence.DEFAULT);
    }

    static <E> EconomicSet<E> create(int initialCapacity) {
        // The capacity is ignored here; the collections library sizes the set's storage for it up
        // front.
        return new Impl<>(Equivalence.DEFAULT);
    }

    static <E> EconomicSet<E> create(Equivalence strategy) {
        return new Impl<>(strategy);
    }

    final class Impl<E> implements EconomicSet<E> {
        private final EconomicMap<E, Boolean> map;

        Impl(Equivalence strategy) {
            this.map = EconomicMap.create(strategy);
        }

        @Override
        public boolean add(E element) {
            return map.put(element, Boolean.TRUE) == null;
        }

        @Override
        public void remove(E element) {
            map.removeKey(element);
        }

        @Override
        public void clear() {
            map.clear();
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean contains(Object element) {
            return map.containsKey((E) element);
        }

        @Override
        public int size() {
            return map.size();
        }

        @Override
        public boolean isEmpty() {
            return map.isEmpty();
        }

        @Override
        public Iterator<E> iterator() {
            MapCursor<E, Boolean> cursor = map.getEntries();
            return new Iterator<E>() {
                Boolean ready;

                @Override
                public boolean hasNext() {
                    if (ready == null) {
                        ready = cursor.advance();
                    }
                    return ready;
                }

                @Override
                public E next() {
                    if (!hasNext()) {
                        throw new java.util.NoSuchElementException();
                    }
                    ready = null;
                    return cursor.getKey();
                }

                @Override
                public void remove() {
                    cursor.remove();
                }
            };
        }

        @Override
        public String toString() {
            return map.getKeys().toString();
        }
    }
}

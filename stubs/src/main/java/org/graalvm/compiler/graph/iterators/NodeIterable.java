/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.graph.iterators;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import org.graalvm.compiler.graph.Node;

/** A lazily filtered view of nodes. */
public interface NodeIterable<T extends Node> extends Iterable<T> {
    @SuppressWarnings("unchecked")
    default <F extends T> NodeIterable<F> filter(Class<F> clazz) {
        return (NodeIterable<F>) filter((Predicate<? super T>) clazz::isInstance);
    }

    default NodeIterable<T> filter(Predicate<? super T> predicate) {
        NodeIterable<T> source = this;
        return () -> new Iterator<T>() {
            final Iterator<T> it = source.iterator();
            T next;

            @Override
            public boolean hasNext() {
                while (next == null && it.hasNext()) {
                    T n = it.next();
                    if (predicate.test(n)) {
                        next = n;
                    }
                }
                return next != null;
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new java.util.NoSuchElementException();
                }
                T result = next;
                next = null;
                return result;
            }
        };
    }

    default List<T> snapshot() {
        List<T> list = new ArrayList<>();
        for (T n : this) {
            list.add(n);
        }
        return list;
    }

    default T first() {
        Iterator<T> it = iterator();
        return it.hasNext() ? it.next() : null;
    }

    default int count() {
        int count = 0;
        for (T n : this) {
            count++;
        }
        return count;
    }

    default boolean isEmpty() {
        return !iterator().hasNext();
    }

    default boolean isNotEmpty() {
        return iterator().hasNext();
    }
}

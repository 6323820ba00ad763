/* Stand-in of the host collections API, written from its callers in this project. */
package org.graalvm.collections;

public interface UnmodifiableEconomicSet<E> extends Iterable<E> {
    boolean contains(Object element);

    int size();

    boolean isEmpty();
}

/* Stand-in of the host collections API, written from its callers in this project. */
package org.graalvm.collections;

public interface UnmodifiableMapCursor<K, V> {
    boolean advance();

    K getKey();

    V getValue();
}

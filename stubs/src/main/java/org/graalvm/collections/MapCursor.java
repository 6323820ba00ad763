/* Stand-in of the host collections API, written from its callers in this project. */
package org.graalvm.collections;

public interface MapCursor<K, V> extends UnmodifiableMapCursor<K, V> {
    void remove();
}

/* Stand-in of the host collections API, written from its callers in this project. */
package org.graalvm.collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An insertion-ordered map whose key equality is given by an {@link Equivalence}. */
public interface EconomicMap<K, V> extends UnmodifiableEconomicMap<K, V> {
    V put(K key, V value);

    default void putAll(UnmodifiableEconomicMap<K, V> other) {
        UnmodifiableMapCursor<K, V> c = other.getEntries();
        while (c.advance()) {
            put(c.getKey(), c.getValue());
        }
    }

    V removeKey(K key);

    void clear();

    @Override
    MapCursor<K, V> getEntries();

    static <K, V> EconomicMap<K, V> create() {
        return new Impl<>(Equivalence.DEFAULT);
    }

    static <K, V> EconomicMap<K, V> create(Equivalence strategy) {
        return new Impl<>(strategy);
    }

    static <K, V> EconomicMap<K, V> create(UnmodifiableEconomicMap<K, V> other) {
        EconomicMap<K, V> map = new Impl<>(other instanceof Impl ? ((Impl<K, V>) other).strategy : Equivalence.DEFAULT);
        map.putAll(other);
        return map;
    }

    static <K, V> EconomicMap<K, V> create(Equivalence strategy, UnmodifiableEconomicMap<K, V> other) {
        EconomicMap<K, V> map = new Impl<>(strategy);
        map.putAll(other);
        return map;
    }

    /** Wraps each key so that the map's equivalence decides equality. */
    final class Key {
        final Object key;
        final Equivalence strategy;

        Key(Object key, Equivalence strategy) {
            this.key = key;
            this.strategy = strategy;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key && strategy.equals(key, ((Key) o).key);
        }

        @Override
        public int hashCode() {
            return strategy.hashCode(key);
        }
    }

    final class Impl<K, V> implements EconomicMap<K, V> {
        final Equivalence strategy;
        final LinkedHashMap<Key, V> map = new LinkedHashMap<>();

        Impl(Equivalence strategy) {
            this.strategy = strategy;
        }

        private Key key(Object k) {
            return new Key(k, strategy);
        }

        @Override
        public V get(K key) {
            return map.get(key(key));
        }

        @Override
        public boolean containsKey(K key) {
            return map.containsKey(key(key));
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
        public Iterable<V> getValues() {
            return new ArrayList<>(map.values());
        }

        @SuppressWarnings("unchecked")
        @Override
        public Iterable<K> getKeys() {
            List<K> keys = new ArrayList<>();
            for (Key k : map.keySet()) {
                keys.add((K) k.key);
            }
            return keys;
        }

        @Override
        public V put(K key, V value) {
            // A null key is stored here, since Equivalence.DEFAULT hashes null to 0; the
            // collections library's map refuses a null key and throws.
            return map.put(key(key), value);
        }

        @Override
        public V removeKey(K key) {
            return map.remove(key(key));
        }

        @Override
        public void clear() {
            map.clear();
        }

        @Override
        public MapCursor<K, V> getEntries() {
            Iterator<Map.Entry<Key, V>> it = map.entrySet().iterator();
            return new MapCursor<K, V>() {
                Map.Entry<Key, V> current;

                @Override
                public boolean advance() {
                    if (it.hasNext()) {
                        current = it.next();
                        return true;
                    }
                    return false;
                }

                @SuppressWarnings("unchecked")
                @Override
                public K getKey() {
                    return (K) current.getKey().key;
                }

                @Override
                public V getValue() {
                    return current.getValue();
                }

                @Override
                public void remove() {
                    it.remove();
                }
            };
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<Key, V> e : map.entrySet()) {
                if (sb.length() > 1) {
                    sb.append(", ");
                }
                sb.append(e.getKey().key).append('=').append(e.getValue());
            }
            return sb.append('}').toString();
        }
    }
}

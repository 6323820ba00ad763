/*
 * Stores counter cells in a concurrent map keyed by owner-and-index pairs, so counters can be
 * added and looked up from several threads.
 */
package com.oracle.graal.enterprise.counters;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.function.BiConsumer;

import org.graalvm.collections.Pair;

/**
 * Counters kept in a hash map from their ids to their cells.
 */
public class HashCounterStorage<T> implements CounterStorage<T> {
    private final ConcurrentHashMap<Pair<T, Integer>, AtomicLongArray> counters = new ConcurrentHashMap<>();

    @Override
    public void add(Pair<T, Integer> id, int cells) {
        // computeIfAbsent keeps the first array for an id, so a later add with another cell count
        // does not replace it.
        counters.computeIfAbsent(id, key -> new AtomicLongArray(cells));
    }

    @Override
    public AtomicLongArray get(Pair<T, Integer> id) {
        return counters.get(id);
    }

    @Override
    public void forEach(BiConsumer<Pair<T, Integer>, AtomicLongArray> action) {
        counters.forEach(action);
    }

    @Override
    public String dump() {
        // Reports only how many counters exist, not their values.
        return "HashCounterStorage: " + counters.size() + " counters" + System.lineSeparator();
    }
}

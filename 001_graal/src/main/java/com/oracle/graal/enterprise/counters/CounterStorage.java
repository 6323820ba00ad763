/*
 * Defines how counter cells are stored and found by owner-and-index ids, so CounterTable can sum
 * them without knowing the storage layout.
 */
package com.oracle.graal.enterprise.counters;

import java.util.concurrent.atomic.AtomicLongArray;
import java.util.function.BiConsumer;

import org.graalvm.collections.Pair;

/**
 * Keeps the counters of a {@link CounterTable}. A counter is identified by its owner and its index
 * within the owner, and is held as cells that are summed to give its count.
 */
public interface CounterStorage<T> {
    /**
     * Adds a counter of {@code cells} cells, all zero, unless one with this id exists.
     */
    void add(Pair<T, Integer> id, int cells);

    /**
     * @return the cells of the counter, or null if it was never added
     */
    AtomicLongArray get(Pair<T, Integer> id);

    /**
     * Passes each added counter's id and its cells; CounterTable sums the cells into a count.
     */
    void forEach(BiConsumer<Pair<T, Integer>, AtomicLongArray> action);

    /**
     * @return a text describing this storage, ending with a line separator
     */
    String dump();
}

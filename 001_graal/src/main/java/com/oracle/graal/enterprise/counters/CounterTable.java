package com.oracle.graal.enterprise.counters;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.function.BiConsumer;

import org.graalvm.collections.Pair;
import org.graalvm.compiler.options.OptionKey;

/**
 * A bounded table of counters, each identified by an owner and an index within the owner. To keep
 * threads on different CPUs from contending, a counter is split into CPU-local cells; a thread adds
 * to the cell of its own and a count is the sum of the cells.
 */
public class CounterTable<T> {
    public static class Options {
        /**
         * Most cells a counter is split into; no more cells are used than there are CPUs.
         */
        public static final OptionKey<Integer> MaxCpuLocalsPerCounter = new OptionKey<>(8);
    }

    private final int maxTotalCounters;
    private final String name;
    private final CounterStorage<T> storage;
    private final int cellsPerCounter;
    private final AtomicInteger totalCounters = new AtomicInteger();

    public CounterTable(int maxTotalCounters, String name, CounterStorage<T> storage, int maxCpuLocalsPerCounter) {
        this.maxTotalCounters = maxTotalCounters;
        this.name = name;
        this.storage = storage;
        this.cellsPerCounter = Math.max(1, Math.min(maxCpuLocalsPerCounter, Runtime.getRuntime().availableProcessors()));
    }

    public CounterStorage<T> getStorage() {
        return storage;
    }

    public int getMaxTotalCounters() {
        return maxTotalCounters;
    }

    /**
     * Adds the counters 0 to {@code count - 1} of {@code owner}.
     *
     * @return false, adding none, if the table would then hold more than its maximal number of
     *         counters
     */
    public boolean allocate(T owner, int count) {
        int total;
        do {
            total = totalCounters.get();
            if (count > maxTotalCounters - total) {
                return false;
            }
        } while (!totalCounters.compareAndSet(total, total + count));
        for (int index = 0; index < count; index++) {
            storage.add(Pair.create(owner, index), cellsPerCounter);
        }
        return true;
    }

    /**
     * Adds one to an allocated counter, in the cell of the current thread.
     */
    public void increment(T owner, int index) {
        AtomicLongArray cells = storage.get(Pair.create(owner, index));
        cells.incrementAndGet((int) (Thread.currentThread().getId() % cells.length()));
    }

    /**
     * Passes each counter's id and count, the sum of its cells.
     */
    public void forEachCounter(BiConsumer<Pair<T, Integer>, Long> action) {
        storage.forEach((id, cells) -> {
            long count = 0;
            for (int cell = 0; cell < cells.length(); cell++) {
                count += cells.get(cell);
            }
            action.accept(id, count);
        });
    }

    @Override
    public String toString() {
        return name + ": " + totalCounters.get() + " of " + maxTotalCounters + " counters";
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.debug;

/** A named counter; its values are kept per {@link DebugContext}. */
public final class CounterKey {
    private final String name;

    CounterKey(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void increment(DebugContext debug) {
        add(debug, 1);
    }

    public void add(DebugContext debug, long value) {
        debug.addToCounter(name, value);
    }

    public long getCurrentValue(DebugContext debug) {
        return debug.getCounter(name);
    }

    @Override
    public String toString() {
        return name;
    }
}

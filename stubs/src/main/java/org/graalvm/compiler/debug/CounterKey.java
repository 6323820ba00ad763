/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.debug;

/** A named counter; the stand-in keeps no counts. */
public final class CounterKey {
    private final String name;

    CounterKey(String name) {
        this.name = name;
    }

    public void increment(DebugContext debug) {
    }

    public void add(DebugContext debug, long value) {
    }

    @Override
    public String toString() {
        return name;
    }
}

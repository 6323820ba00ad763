/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.debug;

/** A named timer; the stand-in measures nothing. */
public final class TimerKey {
    public DebugCloseable start(DebugContext debug) {
        return DebugCloseable.VOID_CLOSEABLE;
    }
}

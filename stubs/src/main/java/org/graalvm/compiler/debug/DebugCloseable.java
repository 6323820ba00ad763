/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.debug;

public interface DebugCloseable extends AutoCloseable {
    DebugCloseable VOID_CLOSEABLE = () -> {
    };

    @Override
    void close();
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.debug;

public class DebugDumpScope {
    public DebugDumpScope(String name) {
    }
}

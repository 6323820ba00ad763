/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodeinfo;

public enum Verbosity {
    Id,
    Name,
    Short,
    Long,
    Debugger,
    All
}

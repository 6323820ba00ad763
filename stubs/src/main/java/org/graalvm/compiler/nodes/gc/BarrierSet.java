/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.gc;

/** The garbage collector's barriers: which accesses need them. */
public interface BarrierSet {
}

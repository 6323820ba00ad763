/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

/** A node at which execution may leave the compiled code and go back to the interpreter. */
public interface DeoptimizingNode {
    boolean canDeoptimize();
}

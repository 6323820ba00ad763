/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.graph;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/** A bytecode position, with the position of the call that inlined it. */
public class NodeSourcePosition {
    private final NodeSourcePosition caller;
    private final int bci;

    /**
     * method is ignored; Graal's class stores it for getMethod.
     */
    public NodeSourcePosition(NodeSourcePosition caller, ResolvedJavaMethod method, int bci) {
        this.caller = caller;
        this.bci = bci;
    }

    public NodeSourcePosition getCaller() {
        return caller;
    }

    public int getBCI() {
        return bci;
    }
}

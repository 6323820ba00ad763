/*
 * Wraps the explored callee whose graph holds a call, so the call's place in the tree can be
 * passed around; the reference never changes.
 */
package com.oracle.graal.phases.preciseinline.priorityinline;

import com.oracle.graal.enterprise.inlining.PriorityInlineNode;

/**
 * The place of a call in the call tree: the explored callee whose graph holds the call.
 */
public final class CallTreeNode {
    private final PriorityInlineNode callee;

    public CallTreeNode(PriorityInlineNode callee) {
        this.callee = callee;
    }

    public PriorityInlineNode getCallee() {
        return callee;
    }
}

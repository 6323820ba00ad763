/*
 * Holds a single replaceable SimdComponent input and passes 0 as its own width to the superclass.
 */
package com.oracle.graal.enterprise.simd2;

import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;

/**
 * Wraps another SimdComponent; the wrapped component can be replaced through setInput.
 */
@NodeInfo()
public final class InputWrapperNode extends SimdComponent {
    public static final NodeClass<InputWrapperNode> TYPE = NodeClass.create(InputWrapperNode.class);

    // COMPOSITION
    @Input protected SimdComponent input;

    public InputWrapperNode(SimdComponent input) {
        super(TYPE, 0);
        this.input = input;
    }

    public SimdComponent getInput() {
        return input;
    }

    public void setInput(SimdComponent node) {
        // updateUsages runs before the assignment so usages move from the old input to the new
        // one.
        updateUsages(this.input, node);
        this.input = node;
    }
}

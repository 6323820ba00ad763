package com.oracle.graal.enterprise.stringopt;

import org.graalvm.compiler.nodes.ValueNode;

/**
 * Lets nodes look up a receiver's state, create emitters and emit at a node.
 */
public interface ExpansionContext {

    /**
     * @param value
     * @return a String expansion or null if there is none for it
     */
    StringExpansion getInfo(ValueNode value);

    /**
     * Creates an emitter for {@code arg} following {@code previous}.
     */
    Emitter createEmitter(ValueNode arg, ValueNode previous);

    /**
     * Creates an emitter for {@code input} of the given kind following {@code previous}.
     */
    Emitter createTypedEmitter(ValueNode input, StringExpansion.ExpansionKind kind, ValueNode previous);

    /**
     * Emits {@code previous} for {@code arg}.
     */
    void emitTo(ValueNode arg, Emitter previous);

}

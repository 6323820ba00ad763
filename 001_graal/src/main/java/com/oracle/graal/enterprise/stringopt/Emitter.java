package com.oracle.graal.enterprise.stringopt;

import org.graalvm.compiler.nodes.ValueNode;

/**
 * Emits collected code.
 */
public interface Emitter {

    /**
     * @param insert emit the collected code
     */
    void finish(ValueNode insert);
}

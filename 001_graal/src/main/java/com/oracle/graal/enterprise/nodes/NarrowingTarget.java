package com.oracle.graal.enterprise.nodes;

import com.oracle.graal.enterprise.vectornodes.Transformable;

import org.graalvm.compiler.graph.NodeInterface;

/**
 * A node whose vector values the narrowing phase may replace by narrower ones.
 */
public interface NarrowingTarget extends NodeInterface {
    /**
     * Hands each vector value of this node to the narrowing context, which returns its
     * replacement.
     */
    void accept(Transformable.Visitor context);
}

/*
 * Transformations drive rebuilding through a Visitor. Calling transform on a value asks
 * updateInputs, by default, to swap each input for the visitor's replacement. The visitor also
 * supplies the graph narrowing step, constant reflection and the node being rewired.
 */
package com.oracle.graal.enterprise.vectornodes;

import com.oracle.graal.vector.nodes.type.VectorValueStamp;

import jdk.vm.ci.meta.ConstantReflectionProvider;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;

/**
 * A vector value that a transformation such as narrowing can rebuild from the replacements of its
 * inputs.
 */
public interface Transformable extends GraphValue {
    VectorValueStamp getVectorStamp();

    /**
     * Points the inputs of this value at their replacements and returns the resulting value.
     */
    GraphValue updateInputs(Visitor visitor);

    /**
     * Returns the replacement of this value; by default it is this value with its inputs updated.
     */
    default GraphValue transform(Visitor visitor) {
        // Implementations that need more than rewired inputs override this; the default does
        // nothing beyond updateInputs.
        return updateInputs(visitor);
    }

    /**
     * Hands out the replacement of each value a transformation reaches.
     */
    interface Visitor {
        /**
         * The replacement of a value that is reached with no referring node.
         */
        GraphValue visit(GraphValue value);

        /**
         * The replacement of {@code value} as an input of {@code referringNode}.
         */
        GraphValue visit(GraphValue value, ValueNode referringNode);

        void narrowGraph(StructuredGraph graph);

        ConstantReflectionProvider getConstantReflection();

        /**
         * The node whose input is being replaced, or null.
         */
        ValueNode getNode();
    }
}

/*
 * Marks a transformable vector node that can be rebuilt from a new list of inputs.
 */
package com.oracle.graal.enterprise.induction;

import com.oracle.graal.enterprise.vectornodes.Transformable;

import org.graalvm.compiler.nodes.ValueNode;

public interface VectorValueNode extends Transformable, VectorInputsProvider {
    VectorValueNode withInputs(ValueNode... inputs);
}

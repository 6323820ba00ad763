package com.oracle.graal.enterprise.induction;

import java.util.List;

import org.graalvm.compiler.graph.NodeInterface;
import org.graalvm.compiler.nodes.ValueNode;

/**
 * This interface can be implemented by nodes to return the values they take as inputs.
 */
public interface VectorInputsProvider extends NodeInterface {
    /**
     * Returns the value inputs of the node. For a phi the list follows its values in order.
     */
    List<? extends ValueNode> getInputs();
}

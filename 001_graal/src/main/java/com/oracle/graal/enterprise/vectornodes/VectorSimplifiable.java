package com.oracle.graal.enterprise.vectornodes;

import com.oracle.graal.enterprise.vectorcore.VectorCostModel;

import org.graalvm.compiler.nodes.LogicNode;
import org.graalvm.compiler.nodes.ValueNode;

/**
 * A vector value that the vectorizer may rebuild, test for null or adapt to the target.
 */
public interface VectorSimplifiable {
    /**
     * A node like this one over the given inputs, shared with an equal node of the graph.
     */
    ValueNode uniqueWithInputs(ValueNode... inputs);

    /**
     * The condition that this value is null.
     */
    LogicNode isNullCheck();

    /**
     * The null check of the scalar inside this value, or null if there is none.
     */
    LogicNode getInnerIsNull();

    /**
     * The cost of comparing this value for equality in vectors of {@code vectorLength} lanes.
     */
    int evaluateEquality(VectorCostModel model, int vectorLength);

    /**
     * Fits the stamp to the element sizes of the target.
     */
    void adjustStamp(VectorCostModel model);
}

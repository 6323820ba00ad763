/*
 * Two ways to get narrower values out of a vector: extractElement slices lanes by start index and
 * count, and specialize derives a graph value from a non-loop value under a guarding node.
 */
package com.oracle.graal.enterprise.vectornodes;

import jdk.vm.ci.meta.ConstantReflectionProvider;

import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.extended.GuardingNode;

/**
 * A vector value whose lanes can be taken out as scalar or shorter vector values.
 */
public interface VectorValueProvider {
    GraphValue specialize(ValueNode nonLoop, GuardingNode block, ConstantReflectionProvider constantReflection);

    /**
     * The {@code length} lanes from lane {@code index} on: a scalar for one lane, otherwise a
     * vector.
     */
    ValueNode extractElement(int index, int length);
}

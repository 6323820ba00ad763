/*
 * Builds the root node of the priority-inlining tree from a cached graph of the method being
 * compiled.
 */
package com.oracle.graal.enterprise.inlining;

import java.util.Collections;
import java.util.EnumSet;

import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.compiler.nodes.StructuredGraph;

import com.oracle.graal.enterprise.optimization.OptimizationFlag;
import com.oracle.graal.phases.preciseinline.priorityinline.GraphCache;

/**
 * The root of the inlining tree: the graph being compiled. It has no invoke and runs once per
 * run of itself; its children are the calls of that graph.
 */
public class RootInliningNode extends PriorityInlineNode {

    public RootInliningNode(GraphCache.Entry<ResolvedJavaMethod, StructuredGraph> graph) {
        // The method is read from the cached graph itself; the root passes a null first argument,
        // a weight of 1.0, an empty flag set and an empty list to the base node.
        super(null, 1.0, graph, true, graph.getGraph().method(), null, null, EnumSet.noneOf(OptimizationFlag.class), false, Collections.emptyList());
    }
}

/*
 * A rewrite over a list of nodes. isApplicable tests the nodes against the cost model, and rewrite
 * builds a replacement value in the graph.
 */
package com.oracle.graal.enterprise.matching;

import java.util.List;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;

import com.oracle.graal.enterprise.vectorcore.VectorCostModel;

public interface Transform {
    boolean isApplicable(VectorCostModel costModel, List<Node> nodes);

    ValueNode rewrite(VectorCostModel costModel, StructuredGraph s, List<Node> nodes, ValueNode rewriteForLane);
}

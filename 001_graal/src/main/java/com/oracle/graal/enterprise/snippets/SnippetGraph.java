/*
 * Exposes a node's own StructuredGraph together with its input and output value lists, and narrows
 * asNode to return a ValueNode.
 */
package com.oracle.graal.enterprise.snippets;

import java.util.List;

import org.graalvm.compiler.graph.NodeInterface;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;

public interface SnippetGraph extends NodeInterface {

    public StructuredGraph getGraph();
    
    public List<ValueNode> getInputs();
    
    public List<ValueNode> getOutputs();
    
    @Override
    ValueNode asNode();
}

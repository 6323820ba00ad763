/*
 * Represents a call as a floating node that holds the callee's graph, with the call's arguments as
 * input edges. Code working through the SnippetGraph interface sees the callee graph, its inputs
 * and its outputs.
 */
package com.oracle.graal.enterprise.induction;

import java.util.ArrayList;
import java.util.List;

import com.oracle.graal.enterprise.snippets.SnippetGraph;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.FloatingNode;

/**
 * A call whose callee is given as a graph (see {@link SnippetGraph}), so that a snippet graph
 * taking its value as an input can inline the callee's graph in its own.
 */
@NodeInfo
public class InlinedCall extends FloatingNode implements SnippetGraph {
    public static final NodeClass<InlinedCall> TYPE = NodeClass.create(InlinedCall.class);

    @Input NodeInputList<ValueNode> inputs;
    /**
     * A plain field, not an edge, because the callee graph is separate from the graph this node
     * sits in.
     */
    private final StructuredGraph callee;
    /**
     * Starts empty, and nothing in this class adds to it.
     */
    private final List<ValueNode> outputs = new ArrayList<>();

    public InlinedCall(Stamp stamp, StructuredGraph callee, List<ValueNode> arguments) {
        super(TYPE, stamp);
        this.callee = callee;
        // The arguments become this node's input edges, in call order.
        this.inputs = new NodeInputList<>(this, arguments);
    }

    @Override
    public StructuredGraph getGraph() {
        return callee;
    }

    @Override
    public List<ValueNode> getInputs() {
        return inputs;
    }

    @Override
    public List<ValueNode> getOutputs() {
        return outputs;
    }
}

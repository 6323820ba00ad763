/*
 * Builds and maintains the separate graph that a SnippetGraph node carries, keeping its
 * ParameterNodes in step with the snippet's input and output lists. A parameter with index i below
 * MAX_PARAMS stands for inputs.get(i), and one with index MAX_PARAMS + j stands for
 * outputs.get(j). parameterFor and valueParameterFor find or add those pairs, and mapParameter
 * uses them when inlineInto and duplicateSubgraph copy nodes between snippets. inlineCalls,
 * pruneParameters and fixConstants rewrite a snippet's graph in place, while the shape helpers
 * look for an induction phi.
 */
package com.oracle.graal.enterprise.snippets;

import com.oracle.graal.enterprise.vectornodes.GraphValue;
import com.oracle.graal.enterprise.au.LoopContext;
import com.oracle.graal.enterprise.induction.InlinedCall;
import com.oracle.graal.enterprise.vectorintrinsic.VectorFillNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.graalvm.collections.UnmodifiableEconomicMap;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.Graph;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeBitMap;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.BinaryArithmeticNode;
import org.graalvm.compiler.nodes.calc.ShiftNode;

public class SnippetGraphs {

    // Parameter indices below this bind inputs; indices from this value on bind outputs.
    public static final int MAX_PARAMS = 500;

    /**
     * Creates one parameter per stamp at indices 0 to n-1, lets body build the value on the new
     * graph, and places a ReturnNode directly after start.
     */
    public static StructuredGraph build(Function<StructuredGraph, ValueNode> body, StructuredGraph modelGraph, Stamp... params) {
        StructuredGraph g = copyGraph(modelGraph);
        for (int i = 0; i < params.length; i++) {
            g.unique(new ParameterNode(i, StampPair.createSingle(params[i])));
        }
        ValueNode result = body.apply(g);
        ReturnNode ret = g.add(new ReturnNode(result));
        g.addAfterFixed(g.start(), ret);
        return g;
    }

    /**
     * Returns an empty graph that shares the model's options, debug context, assumption policy,
     * compilation id and source-position tracking; no nodes are copied.
     */
    public static StructuredGraph copyGraph(StructuredGraph modelGraph) {
        return new StructuredGraph.Builder(modelGraph.getOptions(), modelGraph.getDebug(), modelGraph.allowAssumptions())
                .compilationId(modelGraph.compilationId()).trackNodeSourcePosition(modelGraph.trackNodeSourcePosition()).build();
    }

    public static ValueNode getResult(SnippetGraph snippet) {
        return resultOf(snippet.getGraph());
    }

    private static ValueNode resultOf(StructuredGraph graph) {
        // Relies on the layout from build, where the node after start is the ReturnNode.
        return ((ReturnNode) graph.start().next()).result();
    }

    /**
     * When an entry equals an earlier one, the later parameter's usages move to the earlier
     * parameter and the later one is deleted. The list keeps both entries, leaving a missing
     * parameter that pruneUnused later drops. For inputs [a, b, a], parameter offset+2 is folded
     * into offset+0.
     */
    private static void dedupeParameters(StructuredGraph graph, List<ValueNode> inputs, int offset) {

        // remove duplicates
        for (int i = 1; i < inputs.size(); i++) {
            ValueNode input = inputs.get(i);
            for (int j = 0; j < i; j++) {
                if (input == inputs.get(j)) {
                    ParameterNode param1 = graph.getParameter(offset + i);
                    ParameterNode param2 = graph.getParameter(offset + j);
                    // If either parameter is already gone, the search goes on to the next earlier
                    // entry.
                    if (param1 == null || param2 == null) {
                        continue;
                    }
                    param1.replaceAtUsagesAndDelete(param2);
                    break;
                }
            }
        }

    }

    public static void inlineCalls(SnippetGraph snippet, boolean optimize) {

        StructuredGraph graph = snippet.getGraph();
        List<ValueNode> inputs = snippet.getInputs();
        List<ValueNode> outputs = snippet.getOutputs();

        // inline
        if (optimize) {
            for (int i = 0; i < inputs.size(); i++) {
                ValueNode requiredInput = inputs.get(i);
                // A call is inlined only while the combined input counts stay within MAX_PARAMS,
                // so input indices stay below the output range.
                if (requiredInput instanceof InlinedCall && snippet.getInputs().size() + ((InlinedCall) requiredInput).getInputs().size() <= MAX_PARAMS) {
                    inlineInto(snippet, i, (InlinedCall) requiredInput);
                }
            }
        }

        dedupeParameters(graph, inputs, 0);
        dedupeParameters(graph, outputs, MAX_PARAMS);

        // refresh stamps
        for (int i = 0; i < inputs.size(); i++) {
            ParameterNode param = graph.getParameter(i);
            if (param != null) {
                // Input parameters take the stamp recorded on the GraphValue, so every input must
                // be a GraphValue; outputs below take the value's current stamp.
                param.setStamp(((GraphValue) inputs.get(i)).getStampPair().getStamp());
            }
        }
        for (int i = 0; i < outputs.size(); i++) {
            ParameterNode param = graph.getParameter(MAX_PARAMS + i);
            if (param != null) {
                param.setStamp(outputs.get(i).stamp(NodeView.DEFAULT));
            }
        }

    }

    private static void inlineInto(SnippetGraph target, int inputIndex, final InlinedCall call) {

        // Copies every node of the call's graph except its start and ReturnNode; the capacity
        // allows for those two.
        ArrayList<Node> nodes = new ArrayList<>(call.getGraph().getNodeCount() - 2);
        for (Node n : call.getGraph().getNodes()) {
            if (n != call.getGraph().start() && !(n instanceof ReturnNode)) {
                nodes.add(n);
            }
        }

        final SnippetGraph source = call;
        // Parameters of the call's graph are not copied but mapped to the target's parameters for
        // the same input or output value, which are added if needed.
        UnmodifiableEconomicMap<Node, Node> dupMap = target.getGraph().addDuplicates(nodes, call.getGraph(), nodes.size(), new Graph.DuplicationReplacement() {
            @Override
            public Node replacement(Node node) {
                if (node instanceof ParameterNode) {
                    return mapParameter(source, target, (ParameterNode) node);
                }
                return node;
            }
        });
        // The target parameter that stood for the call is replaced by the copy of the call's
        // result, so its users now read the inlined computation.
        target.getGraph().getParameter(inputIndex).replaceAtUsagesAndDelete(dupMap.get(getResult(call)));
    }

    public static void pruneParameters(SnippetGraph snippet) {
        StructuredGraph g = snippet.getGraph();
        // Inputs and outputs are compacted separately, so each range stays dense from its own
        // base.
        pruneUnused(g, snippet.getInputs(), 0);
        pruneUnused(g, snippet.getOutputs(), MAX_PARAMS);
    }

    /**
     * Walks the original indices and counts surviving parameters in used. A missing parameter
     * drops the list entry at position used, and a surviving one after a gap is replaced by a new
     * parameter at offset + used with the same stamp. For inputs [a, b, c] with parameter 1
     * missing, the result is [a, c] with parameters 0 and 1.
     */
    private static void pruneUnused(StructuredGraph g, List<ValueNode> params, int offset) {
        // prune unused inputs and outputs
        int used = 0;
        int end = params.size();
        for (int i = 0; i < end; i++) {
            final ParameterNode param = g.getParameter(offset + i);
            if (param != null) {
                if (used < i) {
                    param.replaceAtUsagesAndDelete(g.unique(new ParameterNode(offset + used, StampPair.createSingle(param.stamp(NodeView.DEFAULT)))));
                }
                used += 1;
            } else {
                params.remove(used);
            }
        }
    }

    public static void fixConstants(SnippetGraph snippet) {
        StructuredGraph gp = snippet.asNode().graph();
        StructuredGraph g = snippet.getGraph();
        for (Node n : g.getNodes()) {
            // For a shift only the shifted value is rewritten, so a constant shift amount stays a
            // constant inside the snippet.
            if (n instanceof ShiftNode) {
                fixConstantInput(snippet, gp, n, ((ShiftNode<?>) n).getX());
            } else {
                for (Node i : n.inputs()) {
                    fixConstantInput(snippet, gp, n, i);
                }
            }
        }
        // Constants whose users were all redirected to parameters are deleted.
        for (ConstantNode c : g.getNodes().filter(ConstantNode.class)) {
            if (c.usages().isEmpty()) {
                c.safeDelete();
            }
        }
    }

    private static void fixConstantInput(SnippetGraph snippet, StructuredGraph supergraph, Node user, Node input) {
        if (input instanceof ConstantNode) {
            ConstantNode c = (ConstantNode) input;
            // The constant is recreated in the outer graph and wrapped in a VectorFillNode there;
            // the user then reads that fill value through the snippet's input parameter for it.
            ConstantNode copy = ConstantNode.forConstant(c.stamp(NodeView.DEFAULT), c.asJavaConstant(), null, supergraph);
            user.replaceFirstInput(input, parameterFor(snippet, (GraphValue) supergraph.unique(new VectorFillNode(copy))));
        }
    }

    private static Node mapParameter(SnippetGraph source, SnippetGraph target, ParameterNode input) {
        // Example: index 3 maps to source input 3 and index 502 to source output 2; either way the
        // target gets or adds a parameter for that same value.
        if (input.index() < MAX_PARAMS) {
            return parameterFor(target, (GraphValue) source.getInputs().get(input.index()));
        } else {
            return valueParameterFor(target, source.getOutputs().get(input.index() - MAX_PARAMS));
        }
    }

    public static ParameterNode parameterFor(SnippetGraph snippet, GraphValue value) {
        StructuredGraph g = snippet.getGraph();
        List<ValueNode> inputs = snippet.getInputs();
        // Values are found by list position; a new value is appended, so its parameter index is
        // the old list size.
        int inIdx = inputs.indexOf(value.asNode());
        if (inIdx < 0) {
            inIdx = inputs.size();
            inputs.add(value.asNode());
        }
        ParameterNode parameter = g.getParameter(inIdx);
        if (parameter == null) {
            parameter = g.unique(new ParameterNode(inIdx, StampPair.createSingle(value.getStampPair().getStamp())));
        }
        // Input indices must stay below MAX_PARAMS, where the output range begins.
        assert inputs.size() < MAX_PARAMS;
        return parameter;
    }

    public static ParameterNode valueParameterFor(SnippetGraph snippet, ValueNode value) {
        StructuredGraph g = snippet.getGraph();
        List<ValueNode> outputs = snippet.getOutputs();
        int outIdx = outputs.indexOf(value.asNode());
        if (outIdx < 0) {
            outIdx = outputs.size();
            outputs.add(value.asNode());
        }
        // Output parameters sit MAX_PARAMS above their list position, so outputs.get(1) is
        // parameter 501.
        outIdx += MAX_PARAMS;
        ParameterNode parameter = g.getParameter(outIdx);
        if (parameter == null) {
            parameter = g.unique(new ParameterNode(outIdx, StampPair.createSingle(value.stamp(NodeView.DEFAULT))));
        }
        return parameter;
    }

    public static Node duplicateSubgraph(final SnippetGraph source, Node node, final SnippetGraph target) {
        // Marks node and all its transitive inputs, copies them into the target with parameters
        // remapped as in inlineInto, and returns the copy of node.
        NodeBitMap nodes = new NodeBitMap(source.getGraph());
        markInputs(node, nodes);
        return (Node) target.getGraph().addDuplicates(nodes, source.getGraph(), nodes.count(), new Graph.DuplicationReplacement() {
            @Override
            public Node replacement(Node node) {
                if (node instanceof ParameterNode) {
                    return mapParameter(source, target, (ParameterNode) node);
                }
                return node;
            }
        }).get(node);
    }

    private static void markInputs(Node node, NodeBitMap nodes) {
        // Already marked nodes are skipped, so a shared input is visited once and recursion ends
        // on cycles.
        if (nodes.contains(node)) {
            return;
        }
        nodes.mark(node);
        for (Node i : node.inputs()) {
            markInputs(i, nodes);
        }
    }

    public static LoopContext.InductionPhi getShape(SnippetGraph snippet) {
        return requireShape(snippet.getGraph());
    }

    public static LoopContext.InductionPhi requireShape(StructuredGraph g) {
        // Uses the first induction phi found; a graph without one is treated as unreachable.
        LoopContext.InductionPhi shape = findShape(g);
        if (shape != null) {
            return shape;
        }
        throw GraalError.shouldNotReachHere();
    }

    public static boolean hasShape(StructuredGraph g) {
        LoopContext.InductionPhi shape = findShape(g);
        if (shape != null) {
            // A graph counts as shaped only when its induction phi feeds some
            // BinaryArithmeticNode, directly or through other values.
            return hasArithmeticUsage(shape, new NodeBitMap(g));
        }
        return false;
    }

    private static LoopContext.InductionPhi findShape(StructuredGraph g) {
        for (Node n : g.getNodes()) {
            // Returns the first match in node iteration order, even if there are several.
            if (n instanceof LoopContext.InductionPhi) {
                return (LoopContext.InductionPhi) n;
            }
        }
        return null;
    }

    private static boolean hasArithmeticUsage(ValueNode p, NodeBitMap visited) {
        for (Node u : p.usages()) {
            if (u instanceof BinaryArithmeticNode) {
                return true;
            }
            // Follows value usages transitively, each node once, so a usage cycle ends the path.
            if (u instanceof ValueNode && visited.checkAndMarkInc(u) && hasArithmeticUsage((ValueNode) u, visited)) {
                return true;
            }
        }
        return false;
    }
}

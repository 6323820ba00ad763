/*
 * Holds a loop body as a separate structured graph inside a floating node of the vector graph. The
 * node's inputs feed that body, and the induction counter ties it to the scalar loop. The output
 * and result lists start empty, and nothing in the node fills them. getGraph and getTargetGraph
 * return the same body, so snippet handling and rewrites see one graph. InductionPhi stands for
 * the loop's induction value inside the body. Subclasses of ExpandableBinaryNode describe how a
 * body operation turns into lanes and into an induction variable.
 */
package com.oracle.graal.enterprise.au;

import java.util.ArrayList;
import java.util.List;

import com.oracle.graal.enterprise.snippets.SnippetGraph;
import com.oracle.graal.enterprise.vectornodes.GraphValue;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.BinaryNode;
import org.graalvm.compiler.nodes.calc.FloatingNode;

/**
 * The body of a loop being vectorized, as a node of the vector graph backed by a graph of its own
 * (see {@link SnippetGraph}): in that graph the loop's induction value is an {@link InductionPhi},
 * and the values the body computes are the result nodes of the vector graph.
 */
@NodeInfo
public class LoopContext extends FloatingNode implements SnippetGraph {
    public static final NodeClass<LoopContext> TYPE = NodeClass.create(LoopContext.class);

    /**
     * Input edges owned by this node; they start empty, and values added to them stay live in the
     * outer graph.
     */
    @Input NodeInputList<ValueNode> inputs;
    /**
     * An input edge, so the counter is rewired if the scalar loop's counter node is replaced.
     */
    @Input ValueNode inductionCounter;
    /**
     * A plain field rather than an edge, because the body is a graph of its own, not nodes of the
     * graph this context sits in.
     */
    private final StructuredGraph body;
    /**
     * Plain lists, not edges: the graph neither tracks the nodes in them nor updates those nodes
     * when they are replaced.
     */
    private final List<ValueNode> outputs = new ArrayList<>();
    private final List<ValueNode> resultNodes = new ArrayList<>();

    public LoopContext(Stamp stamp, StructuredGraph body, ValueNode inductionCounter) {
        super(TYPE, stamp);
        this.body = body;
        this.inductionCounter = inductionCounter;
        // Built after the super call because a node input list needs its owning node; no inputs
        // are added here.
        this.inputs = new NodeInputList<>(this);
    }

    @Override
    public StructuredGraph getGraph() {
        return body;
    }

    /** The graph rewrites of the loop body are made in: the context's own graph. */
    public StructuredGraph getTargetGraph() {
        // Returns the same graph as getGraph.
        return body;
    }

    @Override
    public List<ValueNode> getInputs() {
        return inputs;
    }

    @Override
    public List<ValueNode> getOutputs() {
        return outputs;
    }

    /** The values of the vector graph that the loop body computes. */
    public List<ValueNode> getResultNodes() {
        return resultNodes;
    }

    /** The scalar counter of the vectorized loop. */
    public ValueNode inductionCounter() {
        return inductionCounter;
    }

    /** The loop's induction value inside the graph of a loop context. */
    @NodeInfo
    public static class InductionPhi extends FloatingNode {
        public static final NodeClass<InductionPhi> TYPE = NodeClass.create(InductionPhi.class);

        /**
         * Carries only a stamp and has no inputs, so the body graph gives it meaning only through
         * its uses.
         */
        public InductionPhi(Stamp stamp) {
            super(TYPE, stamp);
        }
    }

    /**
     * An operation of a loop context's graph that has its own vector form, built by
     * {@link #expand}, and that stands for an induction variable of the vector graph.
     */
    @NodeInfo
    public abstract static class ExpandableBinaryNode extends BinaryNode {
        public static final NodeClass<ExpandableBinaryNode> TYPE = NodeClass.create(ExpandableBinaryNode.class);

        /**
         * Each subclass passes its own node class, as every node type of the graph must.
         */
        protected ExpandableBinaryNode(NodeClass<? extends ExpandableBinaryNode> c, Stamp stamp, ValueNode x, ValueNode y) {
            super(c, stamp, x, y);
        }

        /** The value for a shard of {@code width} by {@code height} lanes; 1 by 1 is the scalar form. */
        public abstract ValueNode expand(int width, int height);

        /** The induction variable of the vector graph that this node stands for in {@code context}. */
        public abstract GraphValue toInductionVariable(LoopContext context);
    }
}

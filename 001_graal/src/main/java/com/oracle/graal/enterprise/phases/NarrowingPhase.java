/*
 * Narrows integer computations and rewrites values for every NarrowingTarget node in a graph,
 * using one shared NarrowingContext as the visitor. The context memoizes one replacement per node.
 * To build a replacement, it transforms the value, pins the result with a temporary KeepAliveNode,
 * and runs incremental canonicalization over only the nodes added since a mark. Transforms may
 * call back into narrowGraph, which pushes each NarrowNode down into single-use narrowable
 * arithmetic and then canonicalizes the whole graph. Dead code elimination runs once at the end,
 * after every target has been visited.
 */
package com.oracle.graal.enterprise.phases;

import com.oracle.graal.enterprise.vectornodes.GraphValue;
import com.oracle.graal.enterprise.vectornodes.Transformable;
import com.oracle.graal.enterprise.nodes.NarrowingTarget;
import com.oracle.graal.enterprise.induction.ProxyValue;
import com.oracle.graal.enterprise.vectorcore.VectorCostModel;
import com.oracle.graal.enterprise.vectorcore.VectorizingLoweringProvider;

import jdk.vm.ci.meta.ConstantReflectionProvider;

import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.Graph;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.NodeMap;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.ArithmeticOperation;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.NarrowNode;
import org.graalvm.compiler.nodes.calc.NarrowableArithmeticNode;
import org.graalvm.compiler.nodes.calc.ShiftNode;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;
import org.graalvm.compiler.phases.common.DeadCodeEliminationPhase;

public class NarrowingPhase extends BasePhase<CoreProviders> {
    /**
     * A temporary usage that keeps a freshly transformed value from being removed while
     * canonicalization runs; it is deleted right after its input is read back.
     */
    @NodeInfo(size = NodeSize.SIZE_IGNORED, cycles = NodeCycles.CYCLES_IGNORED)
    static final class KeepAliveNode extends FixedNode {
        public static final NodeClass<KeepAliveNode> TYPE = NodeClass.create(KeepAliveNode.class);

        @Input
        GraphValue input;

        protected KeepAliveNode(GraphValue v) {
            super(TYPE, StampFactory.forVoid());
            this.input = v;
        }

        public GraphValue getInput() {
            return input;
        }

        @Override
        public boolean verify() {
            return true;
        }
    }

    /**
     * Visitor passed to each NarrowingTarget. The replacements map it holds persists across all
     * targets of one run.
     */
    protected static class NarrowingContext implements Transformable.Visitor {
        private final StructuredGraph graph;
        private final NodeMap<GraphValue> replacements;
        private final CoreProviders providers;
        private final VectorCostModel strategy;
        private final CanonicalizerPhase canonicalizer;

        NarrowingContext(StructuredGraph graph, CoreProviders providers, CanonicalizerPhase canonicalizer) {
            this.graph = graph;
            this.providers = providers;
            this.replacements = new NodeMap<>(graph);
            strategy = ((VectorizingLoweringProvider) providers.getLowerer()).getCostModel();
            this.canonicalizer = canonicalizer;
        }

        // Tries to compute the node in the narrower integer stamp, narrowing its inputs recursively
        private boolean narrowNode(StructuredGraph graph, IntegerStamp to, ValueNode node) {
            int nbits = to.getBits();

            // Arithmetic is only narrowed when the cost model supports it at the target width;
            // otherwise the surrounding NarrowNode stays in place.
            if (node instanceof ArithmeticOperation) {
                ArithmeticOperation arith = (ArithmeticOperation) node;
                if (!strategy.isSupportedArithmetic(arith, to)) {
                    return false;
                }
            }
            // A single usage is required, so changing this node's stamp cannot affect other users
            // that still expect the wide value.
            if (node.getUsageCount() == 1 && node instanceof NarrowableArithmeticNode
                            && ((NarrowableArithmeticNode) node).isNarrowable(nbits)) {
                // Inputs are iterated over a snapshot because replaceFirstInput changes the input
                // list during the loop.
                for (Node n : node.inputs().snapshot()) {
                    ValueNode input = (ValueNode) n;
                    if (node instanceof ShiftNode && input == ((ShiftNode) node).getY()) {
                        // Special case: do not introduce a narrow node for the shift width
                        continue;
                    }

                    // Inputs that cannot be narrowed recursively are wrapped in a new NarrowNode
                    // to nbits. For example, for a 64-to-32 narrow of an add, each operand becomes
                    // either a narrowed subtree or a NarrowNode to 32 bits.
                    if (narrowNode(graph, to, input)) {
                        // OK
                    } else {
                        node.replaceFirstInput(input, (ValueNode) graph.unique(new NarrowNode(input, nbits)));
                    }
                }
                // Recalculate stamps
                return node.inferStamp();
            }
            // Could not do it
            return false;
        }

        private void narrowAll(StructuredGraph graph) {
            // Find NarrowNodes
            for (NarrowNode narrow : graph.getNodes().filter(NarrowNode.class)) {
                // The target stamp is taken from the NarrowNode's result width, for example 32
                // bits for a narrow from 64 to 32 bits.
                IntegerStamp to = StampFactory.forInteger(narrow.getResultBits());

                if (narrowNode(graph, to, narrow.getValue())) {
                    // Once the value below has been recomputed at the narrow width, the NarrowNode
                    // is redundant, so its usages are pointed straight at that value.
                    narrow.replaceAtUsagesAndDelete(narrow.getValue());
                }
            }
        }

        @Override
        public void narrowGraph(StructuredGraph graph) {
            narrowAll(graph);
            canonicalizer.apply(graph, providers);
        }

        @Override
        public GraphValue visit(GraphValue v) {
            return visit(v, null);
        }

        @Override
        public ValueNode getNode() {
            return null;
        }

        @Override
        public GraphValue visit(GraphValue v, ValueNode referingNode) {
            // getAndGrow is used because nodes added after the map was created would otherwise
            // fall outside its range.
            GraphValue previous = replacements.getAndGrow(v.asNode());
            if (previous == null) {
                previous = createReplacement(v, referingNode);
                // A replacement is only memoized while the original node is still alive, since
                // canonicalization inside createReplacement may have deleted it.
                if (v.asNode().isAlive()) {
                    replacements.set(v.asNode(), previous);
                }
            }
            return previous;
        }

        /**
         * Create a replacement for the provided {@link GraphValue}.
         *
         * The value is transformed and the result is wrapped in a KeepAlive node. Then incremental
         * canonicalization is run on the graph. The input of the KeepAlive node is returned as the
         * replacement.
         */
        private GraphValue createReplacement(GraphValue v, ValueNode referingNode) {
            // The mark limits the incremental canonicalization below to nodes added by this
            // transform.
            Graph.Mark mark = graph.getMark();
            GraphValue value = v;
            // A recursive visit that reaches this proxy during its own transform finds it already
            // mapped, so it gets the proxy back instead of transforming it again.
            if (value instanceof ProxyValue) {
                // Register the value as its own replacement before transforming it
                replacements.set(value.asNode(), value);
            }
            value = applyVisitor(value, referingNode);
            KeepAliveNode keepAlive = graph.add(new KeepAliveNode(value));
            canonicalizer.applyIncremental(graph, providers, mark, false);

            assert keepAlive.isAlive() : keepAlive + " isn't kept alive";
            // Canonicalization may have replaced the kept value, so the final value is read back
            // from the KeepAliveNode's input rather than taken from applyVisitor.
            GraphValue finalValue = keepAlive.getInput();
            keepAlive.safeDelete();

            return finalValue;
        }

        private GraphValue applyVisitor(GraphValue inValue, ValueNode referingNode) {
            // Values that are not Transformable are their own replacement.
            if (inValue instanceof Transformable) {
                Transformable sv = (Transformable) inValue;
                // The wrapper forwards to this context but reports referingNode from getNode,
                // where the context itself returns null. A one-argument visit also keeps the same
                // referingNode.
                return sv.transform(new Transformable.Visitor() {
                    @Override
                    public GraphValue visit(GraphValue aValue) {
                        return NarrowingContext.this.visit(aValue, referingNode);
                    }

                    @Override
                    public GraphValue visit(GraphValue aValue, ValueNode r) {
                        return NarrowingContext.this.visit(aValue, r);
                    }

                    @Override
                    public void narrowGraph(StructuredGraph narrowedGraph) {
                        NarrowingContext.this.narrowGraph(narrowedGraph);
                    }

                    @Override
                    public ConstantReflectionProvider getConstantReflection() {
                        return NarrowingContext.this.getConstantReflection();
                    }

                    @Override
                    public ValueNode getNode() {
                        return referingNode;
                    }
                });
            }
            return inValue;
        }

        @Override
        public ConstantReflectionProvider getConstantReflection() {
            return providers.getConstantReflection();
        }
    }

    private final CanonicalizerPhase canonicalizer;

    public NarrowingPhase(CanonicalizerPhase canonicalizer) {
        this.canonicalizer = canonicalizer;
    }

    @Override
    public void run(StructuredGraph graph, CoreProviders providers) {
        NarrowingContext context = new NarrowingContext(graph, providers, canonicalizer);
        // Every NarrowingTarget shares the one context, so a value reached from several targets is
        // replaced only once.
        for (Node n : graph.getNodes()) {
            if (n instanceof NarrowingTarget) {
                NarrowingTarget target = (NarrowingTarget) n;
                target.accept(context);
            }
        }
        // Clean up AFTER all replacements are done
        new DeadCodeEliminationPhase().apply(graph);
    }
}

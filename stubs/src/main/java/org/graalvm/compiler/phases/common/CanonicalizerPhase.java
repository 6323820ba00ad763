/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.common;

import java.util.List;

import org.graalvm.compiler.graph.Graph;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeWorkList;
import org.graalvm.compiler.nodes.AbstractBeginNode;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.LogicConstantNode;
import org.graalvm.compiler.nodes.LogicNegationNode;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.FloatingNode;
import org.graalvm.compiler.nodes.spi.Canonicalizable;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.nodes.spi.CoreProvidersImpl;
import org.graalvm.compiler.nodes.spi.Simplifiable;
import org.graalvm.compiler.nodes.spi.SimplifierTool;
import org.graalvm.compiler.nodes.util.GraphUtil;
import org.graalvm.compiler.phases.BasePhase;

/**
 * Canonicalizes nodes until nothing changes: asks canonicalizable nodes for a simpler replacement,
 * lets simplifiable nodes and the custom simplification change the graph, recomputes stamps, folds
 * branches on constant conditions, merges equal floating nodes and deletes unused ones.
 */
public class CanonicalizerPhase extends BasePhase<CoreProviders> {
    /** A simplification applied to every node besides the node's own canonicalization. */
    public interface CustomSimplification {
        void simplify(Node node, SimplifierTool tool);
    }

    private final CustomSimplification customSimplification;
    private final boolean globalValueNumbering;

    protected CanonicalizerPhase(CustomSimplification customSimplification, boolean globalValueNumbering) {
        this.customSimplification = customSimplification;
        this.globalValueNumbering = globalValueNumbering;
    }

    public static CanonicalizerPhase create() {
        return new CanonicalizerPhase(null, true);
    }

    public CanonicalizerPhase copyWithCustomSimplification(CustomSimplification newSimplification) {
        return new CanonicalizerPhase(newSimplification, globalValueNumbering);
    }

    public CanonicalizerPhase copyWithoutGVN() {
        return new CanonicalizerPhase(customSimplification, false);
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        process(graph, context, graph.getNodes());
    }

    public void applyIncremental(StructuredGraph graph, CoreProviders context, Iterable<? extends Node> workingSet) {
        process(graph, context, workingSet);
    }

    public void applyIncremental(StructuredGraph graph, CoreProviders context, Graph.Mark newNodesMark) {
        process(graph, context, graph.getNewNodes(newNodesMark).snapshot());
    }

    public void applyIncremental(StructuredGraph graph, CoreProviders context, Graph.Mark newNodesMark, boolean dumpGraph) {
        // In this stub dumpGraph is ignored; in Graal it decides whether the phase dumps the graph
        // for debugging.
        applyIncremental(graph, context, newNodesMark);
    }

    private void process(StructuredGraph graph, CoreProviders context, Iterable<? extends Node> initial) {
        NodeWorkList worklist = graph.createNodeWorkList();
        worklist.addAll(initial);
        Tool tool = new Tool(context);
        // This stub stops the whole run once the budget is spent and leaves the rest of the work
        // list unprocessed; Graal instead caps how often each single node may be revisited.
        int budget = Math.max(1000, graph.getNodeArrayLength() * 20);
        for (Node node : worklist) {
            if (budget-- == 0) {
                break;
            }
            if (node.isAlive()) {
                processNode(node, tool, worklist);
            }
        }
    }

    private void processNode(Node node, Tool tool, NodeWorkList worklist) {
        StructuredGraph graph = (StructuredGraph) node.graph();
        if (node instanceof FloatingNode && node.hasNoUsages() && !(node instanceof ParameterNode)) {
            List<Node> inputs = node.inputs().snapshot();
            GraphUtil.killWithUnusedFloatingInputs(node);
            worklist.addAll(inputs);
            return;
        }
        if (node instanceof ValueNode && ((ValueNode) node).inferStamp()) {
            worklist.addAll(node.usages());
        }
        if (node instanceof IfNode) {
            IfNode ifNode = (IfNode) node;
            if (ifNode.condition() instanceof LogicConstantNode) {
                boolean value = ((LogicConstantNode) ifNode.condition()).getValue();
                AbstractBeginNode survivor = ifNode.successor(value);
                graph.removeSplitPropagate(ifNode, survivor);
                return;
            }
            if (ifNode.condition() instanceof LogicNegationNode) {
                ifNode.eliminateNegation();
            }
        }
        if (node instanceof Canonicalizable) {
            Node canonical = ((Canonicalizable) node).canonical(tool);
            if (canonical != node && performReplacement(node, canonical, tool, worklist)) {
                return;
            }
        }
        if (node instanceof Simplifiable) {
            ((Simplifiable) node).simplify(tool);
            if (!node.isAlive()) {
                return;
            }
        }
        if (customSimplification != null) {
            customSimplification.simplify(node, tool);
            if (!node.isAlive()) {
                return;
            }
        }
        if (globalValueNumbering && node.getNodeClass().valueNumberable() && node.isAlive()) {
            Node duplicate = graph.findDuplicate(node);
            if (duplicate != null) {
                worklist.addAll(node.usages());
                node.replaceAtUsagesAndDelete(duplicate);
            }
        }
    }

    private static boolean performReplacement(Node node, Node canonical, Tool tool, NodeWorkList worklist) {
        StructuredGraph graph = (StructuredGraph) node.graph();
        Node replacement = canonical;
        if (replacement != null && !replacement.isAlive()) {
            replacement = graph.addOrUniqueWithInputs(replacement);
        }
        List<Node> usages = node.usages().snapshot();
        if (node instanceof FixedWithNextNode && !(node instanceof AbstractBeginNode)) {
            FixedWithNextNode fixed = (FixedWithNextNode) node;
            if (replacement == null) {
                graph.removeFixed(fixed);
            } else if (replacement instanceof FixedWithNextNode && replacement.predecessor() == null) {
                graph.replaceFixedWithFixed(fixed, (FixedWithNextNode) replacement);
            } else if (!(replacement instanceof FixedNode) || replacement.predecessor() != null) {
                // a floating value, or a fixed one that is already in the control flow
                graph.replaceFixedWithFloating(fixed, (ValueNode) replacement);
            } else {
                return false;
            }
        } else if (node instanceof FixedNode) {
            return false;
        } else {
            node.replaceAtUsages(replacement);
            GraphUtil.killWithUnusedFloatingInputs(node);
        }
        worklist.addAll(usages);
        if (replacement != null) {
            worklist.add(replacement);
        }
        return true;
    }

    /** The tool handed to the nodes: the phase's providers. */
    private static final class Tool extends CoreProvidersImpl implements SimplifierTool {
        /** What a run without a context canonicalizes with: no providers at all. */
        private static final CoreProviders NO_PROVIDERS = new CoreProvidersImpl(null, null, null, null, null, null, null, null, null, null);

        Tool(CoreProviders context) {
            super(context == null ? NO_PROVIDERS : context);
        }
    }
}

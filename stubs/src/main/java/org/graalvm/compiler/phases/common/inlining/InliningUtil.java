/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.common.inlining;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.graalvm.collections.EconomicSet;
import org.graalvm.collections.Equivalence;
import org.graalvm.collections.UnmodifiableEconomicMap;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.EndNode;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.Invoke;
import org.graalvm.compiler.nodes.MergeNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.ValuePhiNode;
import org.graalvm.compiler.nodes.spi.CanonicalizerTool;
import org.graalvm.compiler.nodes.util.GraphUtil;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/** Replaces calls by the code of the called method. */
public class InliningUtil {

    /** Logs, when the graph's debug context logs, whether the target was inlined at the invoke and why. */
    public static void traceInlinedMethod(Invoke invoke, ResolvedJavaMethod rootMethod, boolean success, ResolvedJavaMethod targetMethod, String reason) {
        DebugContext debug = invoke.asNode().graph().getDebug();
        if (debug != null && debug.isLogEnabled()) {
            debug.log("%s %s into %s at bci %d: %s", success ? "inlining" : "not inlining", targetMethod, rootMethod, invoke.bci(), reason);
        }
    }

    /**
     * Replaces the invoke by a copy of the callee graph: each parameter becomes its argument, the
     * copied control flow takes the invoke's place, and the returned value (a phi where the callee
     * returns in several places) takes the invoke's usages. The map from callee nodes to their
     * copies goes to the consumer. The stand-in adds no null check of the receiver and no frame
     * state of the call. Returns the copied nodes and the invoke's usages, the nodes that
     * canonicalization should look at next.
     */
    public static EconomicSet<Node> inlineForCanonicalization(Invoke invoke, StructuredGraph inlineGraph, boolean receiverNullCheck, ResolvedJavaMethod inlineeMethod,
                    Consumer<UnmodifiableEconomicMap<Node, Node>> duplicatesConsumer, String reason, String phase, CanonicalizerTool tool) {
        // An invoke with an exception edge is not a FixedWithNextNode, so this cast throws in this
        // stub; Graal inlines such calls and links the callee's exceptions to that edge.
        FixedWithNextNode invokeNode = (FixedWithNextNode) invoke.asNode();
        StructuredGraph graph = (StructuredGraph) invokeNode.graph();
        List<ValueNode> arguments = invoke.callTarget().arguments().snapshot();
        List<Node> nodes = new ArrayList<>();
        List<ReturnNode> returns = new ArrayList<>();
        for (Node node : inlineGraph.getNodes()) {
            if (node instanceof ReturnNode) {
                returns.add((ReturnNode) node);
            } else if (node != inlineGraph.start() && !(node instanceof ParameterNode)) {
                // An unwind in the callee is copied as it stands here and joined to nothing; Graal
                // links it to the invoke's exception edge or replaces it with a deoptimization.
                nodes.add(node);
            }
        }
        UnmodifiableEconomicMap<Node, Node> duplicates = graph.addDuplicates(nodes, inlineGraph, nodes.size(),
                        original -> original instanceof ParameterNode ? arguments.get(((ParameterNode) original).index()) : original);
        EconomicSet<Node> result = EconomicSet.create(Equivalence.IDENTITY);
        for (Node copy : duplicates.getValues()) {
            result.add(copy);
        }
        for (Node usage : invokeNode.usages()) {
            result.add(usage);
        }

        // the invoke stands for the callee's start until the copied code is in place
        Function<Node, FixedWithNextNode> copyOf = original -> original == inlineGraph.start() ? invokeNode : (FixedWithNextNode) duplicates.get(original);
        FixedNode next = invokeNode.next();
        invokeNode.setNext(null);
        if (!(inlineGraph.start().next() instanceof ReturnNode)) {
            invokeNode.setNext((FixedNode) duplicates.get(inlineGraph.start().next()));
        }
        ValueNode returnValue = null;
        if (returns.size() == 1) {
            ReturnNode returnNode = returns.get(0);
            returnValue = copiedValue(returnNode.result(), duplicates, arguments);
            copyOf.apply(returnNode.predecessor()).setNext(next);
        } else if (returns.size() > 1) {
            MergeNode merge = graph.add(new MergeNode());
            merge.setNext(next);
            ValuePhiNode phi = returns.get(0).result() == null ? null : graph.addWithoutUnique(new ValuePhiNode(invokeNode.stamp(NodeView.DEFAULT), merge));
            for (ReturnNode returnNode : returns) {
                EndNode end = graph.add(new EndNode());
                copyOf.apply(returnNode.predecessor()).setNext(end);
                merge.addForwardEnd(end);
                if (phi != null) {
                    phi.addInput(copiedValue(returnNode.result(), duplicates, arguments));
                }
            }
            if (phi != null) {
                result.add(phi);
            }
            returnValue = phi;
            result.add(merge);
        } else {
            // the callee never returns: the code after the call cannot be reached
            GraphUtil.killCFG(next);
        }
        // A null consumer throws here; Graal's method skips the call when the consumer is null.
        duplicatesConsumer.accept(duplicates);

        ValueNode callTarget = invoke.callTarget();
        invokeNode.replaceAtUsages(returnValue);
        FixedNode inlined = invokeNode.next();
        invokeNode.setNext(null);
        invokeNode.replaceAtPredecessor(inlined);
        invokeNode.safeDelete();
        if (callTarget.isAlive() && callTarget.hasNoUsages()) {
            GraphUtil.killWithUnusedFloatingInputs(callTarget);
        }
        return result;
    }

    private static ValueNode copiedValue(ValueNode value, UnmodifiableEconomicMap<Node, Node> duplicates, List<ValueNode> arguments) {
        if (value == null) {
            return null;
        }
        if (value instanceof ParameterNode) {
            return arguments.get(((ParameterNode) value).index());
        }
        return (ValueNode) duplicates.get(value);
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.AbstractEndNode;
import org.graalvm.compiler.nodes.AbstractMergeNode;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.LoopBeginNode;
import org.graalvm.compiler.nodes.LoopEndNode;
import org.graalvm.compiler.nodes.PhiNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.FloatingNode;
import org.graalvm.compiler.nodes.spi.Proxy;

public final class GraphUtil {
    private GraphUtil() {
    }

    /** Deletes the control flow starting at the node, and the floating nodes that only it used. */
    public static void killCFG(FixedNode node) {
        Deque<Node> worklist = new ArrayDeque<>();
        worklist.push(node);
        List<Node> killed = new ArrayList<>();
        while (!worklist.isEmpty()) {
            Node current = worklist.pop();
            if (!current.isAlive() || killed.contains(current)) {
                continue;
            }
            if (current instanceof AbstractEndNode) {
                AbstractMergeNode merge = ((AbstractEndNode) current).merge();
                if (merge != null) {
                    if (merge instanceof LoopBeginNode && current instanceof LoopEndNode) {
                        for (PhiNode phi : merge.phis().snapshot()) {
                            phi.removeAt(merge.phiPredecessorIndex((AbstractEndNode) current));
                        }
                        ((LoopEndNode) current).setLoopBegin(null);
                    } else {
                        merge.removeEnd((AbstractEndNode) current);
                        if (merge.forwardEndCount() == 0 && !(merge instanceof LoopBeginNode)) {
                            worklist.push(merge);
                        } else if (merge.forwardEndCount() == 1 && !(merge instanceof LoopBeginNode)) {
                            merge.graph().reduceTrivialMerge(merge);
                        }
                    }
                }
            }
            for (Node successor : current.successors()) {
                worklist.push(successor);
            }
            killed.add(current);
        }
        for (Node n : killed) {
            if (n.isAlive()) {
                n.clearSuccessors();
                if (n.predecessor() != null && !killed.contains(n.predecessor())) {
                    n.replaceAtPredecessor(null);
                }
            }
        }
        for (Node n : killed) {
            if (n.isAlive()) {
                n.replaceAtUsages(null);
                killWithUnusedFloatingInputs(n);
            }
        }
    }

    /** Deletes a node and, recursively, those of its floating inputs that nothing else uses. */
    public static void killWithUnusedFloatingInputs(Node node) {
        List<Node> inputs = node.inputs().snapshot();
        node.safeDelete();
        for (Node in : inputs) {
            if (in.isAlive() && in.hasNoUsages() && isFloatingNode(in)) {
                killWithUnusedFloatingInputs(in);
            }
        }
    }

    public static boolean isFloatingNode(Node n) {
        return !(n instanceof FixedNode);
    }

    public static void tryKillUnused(Node node) {
        if (node.isAlive() && node.hasNoUsages() && node instanceof FloatingNode) {
            killWithUnusedFloatingInputs(node);
        }
    }

    /** Takes a fixed node out of the control flow, leaving it in the graph. */
    public static void unlinkFixedNode(FixedWithNextNode fixed) {
        // Nothing asserts that the node is alive and has both a predecessor and a next node,
        // unlike the host, which asserts all three before unlinking.
        FixedNode next = fixed.next();
        fixed.setNext(null);
        fixed.replaceAtPredecessor(next);
    }

    public static void removeFixedWithUnusedInputs(FixedWithNextNode fixed) {
        unlinkFixedNode(fixed);
        killWithUnusedFloatingInputs(fixed);
    }

    /** Looks through proxies to the value they stand for. */
    public static ValueNode unproxify(ValueNode value) {
        ValueNode result = value;
        while (result instanceof Proxy) {
            result = ((Proxy) result).getOriginalNode();
        }
        return result;
    }
}

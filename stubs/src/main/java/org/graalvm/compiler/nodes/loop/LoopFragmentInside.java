/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.loop;

import org.graalvm.collections.EconomicMap;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeBitMap;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.LoopBeginNode;
import org.graalvm.compiler.nodes.PhiNode;
import org.graalvm.compiler.nodes.ProxyNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.calc.CompareNode;
import org.graalvm.compiler.nodes.cfg.Block;

/**
 * The body of a loop: the fixed nodes of its blocks, the phis of its header, and the floating
 * nodes that depend on any of these.
 */
public class LoopFragmentInside {
    protected final LoopEx loop;
    private final LoopFragmentInside original;
    private NodeBitMap nodes;

    public LoopFragmentInside(LoopEx loop) {
        this.loop = loop;
        this.original = null;
    }

    /** The fragment that a copy of {@code original}'s body would make. */
    public LoopFragmentInside(LoopFragmentInside original) {
        this.loop = original.loop();
        this.original = original;
    }

    public boolean isDuplicate() {
        return original != null;
    }

    public LoopFragmentInside duplicate() {
        assert !isDuplicate();
        return new LoopFragmentInside(this);
    }

    /**
     * The copy of {@code node} made for this fragment. The stand-in does not copy loop bodies
     * (unrolling is a host transformation it leaves out), so there is none.
     */
    public Node getDuplicatedNode(Node node) {
        // Always null in this stub, whereas Graal gives the node's copy from its duplication map
        // once a duplicate has been made.
        return null;
    }

    /** Hooks a copied body into the loop after the original one; a host unrolling step the stand-in leaves out. */
    protected CompareNode placeNewSegmentAndCleanup(LoopEx loopEx, EconomicMap<Node, Node> new2OldPhis, EconomicMap<Node, Node> originalPhis) {
        throw GraalError.unimplemented("loop unrolling is not part of the stand-in host");
    }

    /** Merges the early exits of the copied body with the original ones; a host unrolling step the stand-in leaves out. */
    protected void mergeEarlyLoopExits(StructuredGraph graph, LoopBeginNode loopBegin, CountedLoopInfo mainCounted, EconomicMap<Node, Node> new2OldPhis, LoopEx loopEx) {
        throw GraalError.unimplemented("loop unrolling is not part of the stand-in host");
    }

    public LoopEx loop() {
        return loop;
    }

    public NodeBitMap nodes() {
        if (nodes == null) {
            nodes = computeNodes();
        }
        return nodes;
    }

    public boolean contains(Node node) {
        return nodes().isMarked(node);
    }

    private NodeBitMap computeNodes() {
        NodeBitMap result = new NodeBitMap(loop.loopBegin().graph());
        for (Block block : loop.loop().getBlocks()) {
            for (FixedNode fixed : block.getNodes()) {
                result.mark(fixed);
            }
        }
        for (Node node : loop.loopBegin().graph().getNodes()) {
            if (node instanceof PhiNode && result.isMarked(((PhiNode) node).merge())) {
                result.mark(node);
            }
        }
        boolean changed = true;
        while (changed) {
            changed = false;
            for (Node node : loop.loopBegin().graph().getNodes()) {
                if (result.isMarked(node) || node instanceof FixedNode || node instanceof PhiNode || isExitProxy(node)) {
                    continue;
                }
                for (Node input : node.inputs()) {
                    if (result.isMarked(input)) {
                        result.mark(node);
                        changed = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    private boolean isExitProxy(Node node) {
        return node instanceof ProxyNode && ((ProxyNode) node).proxyPoint().loopBegin() == loop.loopBegin();
    }
}

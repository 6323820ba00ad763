/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.loop;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeBitMap;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.PhiNode;
import org.graalvm.compiler.nodes.ProxyNode;
import org.graalvm.compiler.nodes.cfg.Block;

/**
 * The body of a loop: the fixed nodes of its blocks, the phis of its header, and the floating
 * nodes that depend on any of these.
 */
public class LoopFragmentInside {
    protected final LoopEx loop;
    private NodeBitMap nodes;

    public LoopFragmentInside(LoopEx loop) {
        this.loop = loop;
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

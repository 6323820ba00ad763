/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.cfg;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.compiler.core.common.cfg.AbstractBlockBase;
import org.graalvm.compiler.nodes.AbstractBeginNode;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.LoopBeginNode;
import org.graalvm.compiler.nodes.LoopEndNode;

/** A block of fixed nodes from a begin node to its end node. */
public final class Block extends AbstractBlockBase<Block> {
    private final AbstractBeginNode beginNode;
    FixedNode endNode;
    double relativeFrequency = 1.0;

    Block(AbstractBeginNode node) {
        this.beginNode = node;
    }

    public AbstractBeginNode getBeginNode() {
        return beginNode;
    }

    public FixedNode getEndNode() {
        return endNode;
    }

    /** The fixed nodes of the block in order, from the begin node to the end node. */
    public Iterable<FixedNode> getNodes() {
        List<FixedNode> nodes = new ArrayList<>();
        FixedNode current = beginNode;
        while (current != null) {
            nodes.add(current);
            if (current == endNode) {
                break;
            }
            current = ((FixedWithNextNode) current).next();
        }
        return nodes;
    }

    public boolean isLoopHeader() {
        return beginNode instanceof LoopBeginNode;
    }

    public boolean isLoopEnd() {
        return endNode instanceof LoopEndNode;
    }

    public double getRelativeFrequency() {
        return relativeFrequency;
    }

    public void setRelativeFrequency(double frequency) {
        this.relativeFrequency = frequency;
    }

    void setSuccessors(Block[] s) {
        successors = s;
    }

    void setPredecessors(Block[] p) {
        predecessors = p;
    }

    void setDominator(Block d) {
        dominator = d;
        domDepth = d == null ? 0 : d.domDepth + 1;
        if (d != null) {
            d.dominated.add(this);
        }
    }

    void setLoop(org.graalvm.compiler.core.common.cfg.Loop<Block> l) {
        loop = l;
    }

    void setPostdominator(Block p) {
        postdominator = p;
    }
}

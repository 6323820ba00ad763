/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.iterators.NodeIterable;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.extended.GuardingNode;

/** The header of a loop; its one forward end enters the loop, its loop ends come back. */
@NodeInfo
public final class LoopBeginNode extends AbstractMergeNode {
    public static final NodeClass<LoopBeginNode> TYPE = NodeClass.create(LoopBeginNode.class);

    private int nextEndIndex;
    private double loopFrequency = 1.0;
    private int peelings;
    @OptionalInput(InputType.Guard) GuardingNode overflowGuard;
    @OptionalInput(InputType.Guard) GuardingNode unsignedRangeGuard;

    public LoopBeginNode() {
        super(TYPE);
    }

    int nextEndIndex() {
        return nextEndIndex++;
    }

    public double loopFrequency() {
        return loopFrequency;
    }

    public void setLoopFrequency(double frequency) {
        this.loopFrequency = frequency;
    }

    public int peelings() {
        return peelings;
    }

    public void incrementPeelings() {
        peelings++;
    }

    public GuardingNode getUnsignedRangeGuard() {
        return unsignedRangeGuard;
    }

    public void setUnsignedRangeGuard(GuardingNode guard) {
        updateUsagesInterface(unsignedRangeGuard, guard);
        unsignedRangeGuard = guard;
    }

    public EndNode forwardEnd() {
        return forwardEndAt(0);
    }

    /** The loop ends, in the order of their end index. */
    public NodeIterable<LoopEndNode> loopEnds() {
        List<LoopEndNode> ends = new ArrayList<>();
        for (Node usage : usages()) {
            if (usage instanceof LoopEndNode && ((LoopEndNode) usage).loopBegin() == this) {
                ends.add((LoopEndNode) usage);
            }
        }
        // The ends are sorted by end index in this stub, whereas the compiler's loopEnds() gives
        // them in usage order and leaves sorting to orderedLoopEnds().
        ends.sort(Comparator.comparingInt(LoopEndNode::endIndex));
        return ends::iterator;
    }

    public int getLoopEndCount() {
        return loopEnds().count();
    }

    public LoopEndNode getSingleLoopEnd() {
        return getLoopEndCount() == 1 ? loopEnds().first() : null;
    }

    public NodeIterable<LoopExitNode> loopExits() {
        List<LoopExitNode> exits = new ArrayList<>();
        for (Node usage : usages()) {
            if (usage instanceof LoopExitNode && ((LoopExitNode) usage).loopBegin() == this) {
                exits.add((LoopExitNode) usage);
            }
        }
        return exits::iterator;
    }

    @Override
    public NodeIterable<? extends AbstractEndNode> cfgPredecessors() {
        List<AbstractEndNode> preds = new ArrayList<>();
        for (EndNode end : forwardEnds()) {
            preds.add(end);
        }
        for (LoopEndNode end : loopEnds()) {
            preds.add(end);
        }
        return preds::iterator;
    }

    @Override
    public int phiPredecessorIndex(AbstractEndNode pred) {
        if (pred instanceof LoopEndNode) {
            int index = 0;
            for (LoopEndNode end : loopEnds()) {
                if (end == pred) {
                    return forwardEndCount() + index;
                }
                index++;
            }
            throw new IllegalArgumentException(pred + " is not a loop end of " + this);
        }
        return super.phiPredecessorIndex(pred);
    }

    @Override
    public AbstractEndNode phiPredecessorAt(int index) {
        if (index < forwardEndCount()) {
            return forwardEndAt(index);
        }
        int i = forwardEndCount();
        for (LoopEndNode end : loopEnds()) {
            if (i++ == index) {
                return end;
            }
        }
        throw new IndexOutOfBoundsException(Integer.toString(index));
    }

    public boolean isLoopExit(AbstractBeginNode begin) {
        return begin instanceof LoopExitNode && ((LoopExitNode) begin).loopBegin() == this;
    }
}

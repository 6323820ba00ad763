/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.compiler.graph.IterableNodeType;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.graph.iterators.NodeIterable;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.memory.MemoryPhiNode;

/** Where several branches join; its phis pick a value per incoming branch. */
@NodeInfo
public abstract class AbstractMergeNode extends BeginStateSplitNode implements IterableNodeType {
    @Input(InputType.Association) protected NodeInputList<EndNode> ends = new NodeInputList<>(this);

    protected AbstractMergeNode(NodeClass<? extends AbstractMergeNode> c) {
        super(c);
    }

    public int forwardEndIndex(EndNode end) {
        return ends.indexOf(end);
    }

    public void addForwardEnd(EndNode end) {
        ends.add(end);
    }

    public final int forwardEndCount() {
        return ends.size();
    }

    public final EndNode forwardEndAt(int index) {
        return ends.get(index);
    }

    public NodeIterable<EndNode> forwardEnds() {
        return ends;
    }

    /** All ends, forward ends first. */
    public NodeIterable<? extends AbstractEndNode> cfgPredecessors() {
        return ends;
    }

    public int phiPredecessorIndex(AbstractEndNode pred) {
        return forwardEndIndex((EndNode) pred);
    }

    public AbstractEndNode phiPredecessorAt(int index) {
        return forwardEndAt(index);
    }

    /** Removes an end and the values the phis take for it. */
    public void removeEnd(AbstractEndNode pred) {
        int predIndex = phiPredecessorIndex(pred);
        for (PhiNode phi : phis().snapshot()) {
            // Unlike Graal, which also tries to delete each removed phi value once nothing uses
            // it, this stub leaves those values in the graph.
            phi.removeAt(predIndex);
        }
        ends.remove(predIndex);
    }

    public void clearEnds() {
        ends.clear();
    }

    public NodeIterable<PhiNode> phis() {
        List<PhiNode> phis = new ArrayList<>();
        for (Node usage : usages()) {
            if (usage instanceof PhiNode && ((PhiNode) usage).merge() == this) {
                phis.add((PhiNode) usage);
            }
        }
        return phis::iterator;
    }

    public NodeIterable<MemoryPhiNode> memoryPhis() {
        return phis().filter(MemoryPhiNode.class);
    }
}

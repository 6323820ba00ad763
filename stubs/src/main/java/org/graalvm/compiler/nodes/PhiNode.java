/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.calc.FloatingNode;

/** Picks one value per incoming branch of its merge; value i belongs to the merge's predecessor i. */
@NodeInfo(cycles = NodeCycles.CYCLES_0, size = NodeSize.SIZE_0)
public abstract class PhiNode extends FloatingNode {
    @Input(InputType.Association) protected AbstractMergeNode merge;

    protected PhiNode(NodeClass<? extends PhiNode> c, Stamp stamp, AbstractMergeNode merge) {
        super(c, stamp);
        this.merge = merge;
    }

    public abstract NodeInputList<ValueNode> values();

    public AbstractMergeNode merge() {
        return merge;
    }

    public ValueNode valueAt(int i) {
        return values().get(i);
    }

    public ValueNode valueAt(AbstractEndNode pred) {
        return valueAt(merge.phiPredecessorIndex(pred));
    }

    public void setValueAt(int i, ValueNode x) {
        values().set(i, x);
    }

    public void setValueAt(AbstractEndNode end, ValueNode x) {
        setValueAt(merge.phiPredecessorIndex(end), x);
    }

    public int valueCount() {
        return values().size();
    }

    public void addInput(ValueNode x) {
        values().add(x);
    }

    public void removeAt(int index) {
        values().remove(index);
    }

    public boolean isLoopPhi() {
        return merge instanceof LoopBeginNode;
    }

    /** The single value coming back over the loop ends, or the phi if they differ. */
    public ValueNode singleBackValueOrThis() {
        // With no back values this stub gives the phi itself; the compiler's version assumes a
        // loop phi with one forward end and reads back values from index 1.
        int start = merge.forwardEndCount();
        ValueNode single = null;
        for (int i = start; i < valueCount(); i++) {
            ValueNode v = valueAt(i);
            if (single == null) {
                single = v;
            } else if (single != v) {
                return this;
            }
        }
        return single == null ? this : single;
    }
}

/*
 * A leaf vector node built over one scalar counter value. Every lane gets the counter's stamp, and
 * the node reports an element stride of 1 through the strided induction variable interface.
 */
package com.oracle.graal.enterprise.vectorintrinsic;

import com.oracle.graal.enterprise.ar.StridedInductionVariable;
import com.oracle.graal.enterprise.vectornodes.VectorLeafNode;
import com.oracle.graal.vector.nodes.type.VectorValueStamp;

import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;

/**
 * The vector of the loop's induction values for one vector iteration: lane {@code i} holds the
 * counter plus {@code i}.
 */
@NodeInfo
public class InductionVariableNode extends VectorLeafNode implements StridedInductionVariable {
    public static final NodeClass<InductionVariableNode> TYPE = NodeClass.create(InductionVariableNode.class);

    @Input ValueNode counter;

    public InductionVariableNode(ValueNode counter) {
        // The lane stamp is taken from the counter once, at construction, and reused unchanged for
        // every lane.
        super(TYPE, new VectorValueStamp(counter.stamp(NodeView.DEFAULT)));
        this.counter = counter;
    }

    @Override
    public int getElementStride() {
        // Neighbouring lanes differ by exactly one, which matches lane i holding the counter plus
        // i.
        return 1;
    }
}

/*
 * Models a phi of vector values at a merge, so that a vector value can flow through a control-flow
 * join while keeping a VectorValueStamp. Vector passes read its incoming values with getInputs and
 * rewrite them in place with updateInputs. They build a new phi on the same merge with withInputs,
 * or an empty one on another merge with duplicateOn.
 */
package com.oracle.graal.enterprise.induction;

import com.oracle.graal.enterprise.vectornodes.GraphValue;
import com.oracle.graal.enterprise.vectornodes.Transformable;
import com.oracle.graal.vector.nodes.type.VectorValueStamp;

import java.util.List;

import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.AbstractMergeNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.PhiNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.ValuePhiNode;

/**
 * Represents a phi node of vector values.
 */
@NodeInfo
public final class ProxyValue extends ValuePhiNode implements VectorValueNode {
    public static final NodeClass<ProxyValue> TYPE = NodeClass.create(ProxyValue.class);

    /**
     * Only a VectorValueStamp is accepted here, which is what lets getVectorStamp cast the stamp
     * back.
     */
    public ProxyValue(VectorValueStamp stamp, AbstractMergeNode seenMerge) {
        super(TYPE, stamp, seenMerge);
    }

    @Override
    public List<ValueNode> getInputs() {
        // The phi's incoming values, one per predecessor of the merge, in the merge's order.
        return values();
    }

    @Override
    public VectorValueStamp getVectorStamp() {
        return (VectorValueStamp) stamp(NodeView.DEFAULT);
    }

    @Override
    public GraphValue updateInputs(Transformable.Visitor visitor) {
        for (int i = 0; i < valueCount(); i++) {
            // Each value is replaced in its own slot, so the order of the incoming values is kept.
            // Every value must be a GraphValue, or the cast fails.
            setValueAt(i, visitor.visit((GraphValue) valueAt(i)).asNode());
        }
        return this;
    }

    @Override
    public VectorValueNode withInputs(ValueNode... inputs) {
        final StructuredGraph graph = (StructuredGraph) graph();
        // addWithoutUnique skips value numbering, so each call yields a distinct phi even when one
        // with the same stamp and merge already exists.
        final ProxyValue phi = graph.addWithoutUnique(new ProxyValue(getVectorStamp(), merge()));
        for (ValueNode input : inputs) {
            // Inputs are appended in the order given, so the caller must list them in the merge's
            // predecessor order.
            phi.addInput(input);
        }
        return phi;
    }

    @Override
    public PhiNode duplicateOn(AbstractMergeNode seenMerge) {
        final StructuredGraph graph = (StructuredGraph) graph();
        // The new phi has no values yet; the caller fills them for seenMerge.
        return graph.addWithoutUnique(new ProxyValue(getVectorStamp(), seenMerge));
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.replacements.nodes;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.UnaryNode;
import org.graalvm.compiler.nodes.spi.CanonicalizerTool;

/** The bytes of its input in reverse order; the stamp is that of the input, without its range. */
@NodeInfo
public final class ReverseBytesNode extends UnaryNode {
    public static final NodeClass<ReverseBytesNode> TYPE = NodeClass.create(ReverseBytesNode.class);

    public ReverseBytesNode(ValueNode value) {
        super(TYPE, value.stamp(NodeView.DEFAULT).unrestricted(), value);
    }

    @Override
    public Stamp foldStamp(Stamp newStamp) {
        return newStamp.unrestricted();
    }

    /**
     * Never folds a constant input, unlike the host node, which gives the constant with its bytes
     * reversed.
     */
    @Override
    public ValueNode canonical(CanonicalizerTool tool, ValueNode forValue) {
        return this;
    }
}

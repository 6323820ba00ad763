/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.hotspot.nodes;

import org.graalvm.compiler.core.common.CompressEncoding;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.hotspot.nodes.type.HotSpotNarrowOopStamp;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.UnaryNode;

/** Widens a compressed reference to a full one. */
@NodeInfo(nameTemplate = "Uncompress", cycles = NodeCycles.CYCLES_2, size = NodeSize.SIZE_2)
public final class HotSpotCompressionNode extends UnaryNode {
    public static final NodeClass<HotSpotCompressionNode> TYPE = NodeClass.create(HotSpotCompressionNode.class);

    private final CompressEncoding encoding;

    private HotSpotCompressionNode(Stamp stamp, ValueNode input, CompressEncoding encoding) {
        super(TYPE, stamp, input);
        this.encoding = encoding;
    }

    /** A node that uncompresses input, which must have a compressed stamp; it is not yet in a graph. */
    public static HotSpotCompressionNode uncompress(ValueNode input, CompressEncoding encoding) {
        return new HotSpotCompressionNode(((HotSpotNarrowOopStamp) input.stamp(NodeView.DEFAULT)).uncompressed(), input, encoding);
    }

    @Override
    public ValueNode canonical(org.graalvm.compiler.nodes.spi.CanonicalizerTool tool, ValueNode forValue) {
        // Never folds here; the host's node folds constants, and an uncompress of a compress to
        // its input.
        return this;
    }
}

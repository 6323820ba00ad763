/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.memory;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.memory.address.AddressNode;
import org.graalvm.word.LocationIdentity;

/** A read with volatile semantics; it may touch any location. */
@NodeInfo
public class VolatileReadNode extends ReadNode {
    public static final NodeClass<VolatileReadNode> TYPE = NodeClass.create(VolatileReadNode.class);

    public VolatileReadNode(AddressNode address, Stamp stamp, BarrierType barrierType) {
        super(TYPE, address, LocationIdentity.any(), stamp, null, barrierType);
    }
}

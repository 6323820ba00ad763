/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.gc;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.memory.address.AddressNode;

/** Tells the garbage collector that a reference was stored at an address. */
@NodeInfo
public class WriteBarrier extends FixedWithNextNode {
    public static final NodeClass<WriteBarrier> TYPE = NodeClass.create(WriteBarrier.class);

    @Input(InputType.Association) AddressNode address;

    public WriteBarrier(AddressNode address) {
        super(TYPE, StampFactory.forVoid());
        this.address = address;
    }

    public AddressNode getAddress() {
        return address;
    }
}

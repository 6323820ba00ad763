/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;

import jdk.vm.ci.meta.JavaKind;

/** The address of an object as a raw word, taken at a fixed point so that the object does not move before it is used. */
@NodeInfo
public final class GetObjectAddressNode extends FixedWithNextNode {
    public static final NodeClass<GetObjectAddressNode> TYPE = NodeClass.create(GetObjectAddressNode.class);

    @Input ValueNode object;

    public GetObjectAddressNode(ValueNode object) {
        super(TYPE, StampFactory.forKind(JavaKind.Long));
        this.object = object;
    }
}

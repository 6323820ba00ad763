/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.java;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.TypeReference;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.ValueNode;

import jdk.vm.ci.meta.ResolvedJavaType;

/** The allocation of an array of a given element type. */
@NodeInfo
public class NewArrayNode extends AbstractNewArrayNode {
    public static final NodeClass<NewArrayNode> TYPE = NodeClass.create(NewArrayNode.class);

    private final ResolvedJavaType elementType;

    public NewArrayNode(ResolvedJavaType elementType, ValueNode length, boolean fillContents) {
        super(TYPE, StampFactory.objectNonNull(TypeReference.createExactTrusted(elementType.getArrayClass())), length, fillContents);
        this.elementType = elementType;
    }

    public ResolvedJavaType elementType() {
        return elementType;
    }
}

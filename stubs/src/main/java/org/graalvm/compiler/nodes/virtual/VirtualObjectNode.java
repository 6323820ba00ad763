/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.virtual;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.TypeReference;
import org.graalvm.compiler.graph.IterableNodeType;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.ValueNode;

import jdk.vm.ci.meta.ResolvedJavaType;

/** An object that is not allocated yet; its entries are its fields or array elements. */
@NodeInfo
public abstract class VirtualObjectNode extends ValueNode implements IterableNodeType {
    private final boolean hasIdentity;
    private int objectId = -1;

    protected VirtualObjectNode(NodeClass<? extends VirtualObjectNode> c, ResolvedJavaType type, boolean hasIdentity) {
        super(c, StampFactory.objectNonNull(TypeReference.createExactTrusted(type)));
        this.hasIdentity = hasIdentity;
    }

    /** The class of the object, or of the array for a virtual array. */
    public abstract ResolvedJavaType type();

    public abstract int entryCount();

    public void setObjectId(int objectId) {
        this.objectId = objectId;
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.java;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.TypeReference;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.spi.VirtualizableAllocation;

import jdk.vm.ci.meta.ResolvedJavaType;

/** The allocation of an instance of a class. */
@NodeInfo
public class NewInstanceNode extends FixedWithNextNode implements VirtualizableAllocation {
    public static final NodeClass<NewInstanceNode> TYPE = NodeClass.create(NewInstanceNode.class);

    private final ResolvedJavaType instanceClass;
    /**
     * The flag is kept, but this stub has no getter for it, unlike the compiler's own allocation
     * node, which exposes fillContents().
     */
    private final boolean fillContents;

    public NewInstanceNode(ResolvedJavaType type, boolean fillContents) {
        super(TYPE, StampFactory.objectNonNull(TypeReference.createExactTrusted(type)));
        this.instanceClass = type;
        this.fillContents = fillContents;
    }

    public ResolvedJavaType instanceClass() {
        return instanceClass;
    }
}

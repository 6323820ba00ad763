/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.virtual;

import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;

import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaType;

/** A virtual instance; its entries are the instance fields in the order the type lists them. */
@NodeInfo
public class VirtualInstanceNode extends VirtualObjectNode {
    public static final NodeClass<VirtualInstanceNode> TYPE = NodeClass.create(VirtualInstanceNode.class);

    private final ResolvedJavaType type;
    private final ResolvedJavaField[] fields;

    public VirtualInstanceNode(ResolvedJavaType type, boolean hasIdentity) {
        super(TYPE, type, hasIdentity);
        this.type = type;
        this.fields = type.getInstanceFields(true);
    }

    @Override
    public ResolvedJavaType type() {
        return type;
    }

    @Override
    public int entryCount() {
        return fields.length;
    }

    public ResolvedJavaField field(int index) {
        return fields[index];
    }
}

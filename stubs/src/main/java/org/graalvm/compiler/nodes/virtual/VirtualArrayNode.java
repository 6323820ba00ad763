/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.virtual;

import org.graalvm.compiler.core.common.spi.MetaAccessExtensionProvider;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaType;

/** A virtual array of a fixed length; its entries are the elements. */
@NodeInfo
public class VirtualArrayNode extends VirtualObjectNode {
    public static final NodeClass<VirtualArrayNode> TYPE = NodeClass.create(VirtualArrayNode.class);

    private final ResolvedJavaType componentType;
    private final int length;

    public VirtualArrayNode(ResolvedJavaType componentType, int length) {
        super(TYPE, componentType.getArrayClass(), true);
        this.componentType = componentType;
        this.length = length;
    }

    @Override
    public ResolvedJavaType type() {
        return componentType.getArrayClass();
    }

    @Override
    public int entryCount() {
        return length;
    }

    public JavaKind entryKind(MetaAccessExtensionProvider metaAccessExtensionProvider, int index) {
        // Both arguments are ignored and the component's plain kind is returned, whereas the host
        // asks the provider for its storage kind.
        return componentType.getJavaKind();
    }
}

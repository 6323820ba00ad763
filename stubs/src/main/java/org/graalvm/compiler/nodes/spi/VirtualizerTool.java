/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.spi;

import org.graalvm.compiler.core.common.spi.MetaAccessExtensionProvider;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.virtual.VirtualObjectNode;

import jdk.vm.ci.meta.ConstantReflectionProvider;
import jdk.vm.ci.meta.MetaAccessProvider;

/** What escape analysis offers a node while it is virtualized. */
public interface VirtualizerTool {
    MetaAccessProvider getMetaAccess();

    ConstantReflectionProvider getConstantReflection();

    MetaAccessExtensionProvider getMetaAccessExtensionProvider();

    /** The virtual object the value stands for, or the value it is known to be. */
    ValueNode getAlias(ValueNode value);

    /** Sets an entry of a virtual object at the current point. */
    void setVirtualEntry(VirtualObjectNode virtualObject, int index, ValueNode value);

    /** Replaces the node being virtualized by the value. */
    void replaceWith(ValueNode value);
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.java;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.ValueNode;

import jdk.vm.ci.meta.ResolvedJavaField;

/** A store of a value into a field of an object (null for a static field). */
@NodeInfo
public class StoreFieldNode extends FixedWithNextNode {
    public static final NodeClass<StoreFieldNode> TYPE = NodeClass.create(StoreFieldNode.class);

    @OptionalInput protected ValueNode object;
    @Input protected ValueNode value;
    private final ResolvedJavaField field;

    public StoreFieldNode(ValueNode object, ResolvedJavaField field, ValueNode value) {
        super(TYPE, StampFactory.forVoid());
        this.object = object;
        this.field = field;
        this.value = value;
    }
}

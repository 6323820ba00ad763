/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.java;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.ValueNode;

import jdk.vm.ci.meta.JavaKind;

/** A store of a value into an element of an array. */
@NodeInfo
public class StoreIndexedNode extends FixedWithNextNode {
    public static final NodeClass<StoreIndexedNode> TYPE = NodeClass.create(StoreIndexedNode.class);

    @Input protected ValueNode array;
    @Input protected ValueNode index;
    @Input protected ValueNode value;
    private final JavaKind elementKind;

    public StoreIndexedNode(ValueNode array, ValueNode index, JavaKind elementKind, ValueNode value) {
        super(TYPE, StampFactory.forVoid());
        this.array = array;
        this.index = index;
        this.elementKind = elementKind;
        this.value = value;
    }

    public ValueNode array() {
        return array;
    }

    public JavaKind elementKind() {
        return elementKind;
    }

    public ValueNode value() {
        return value;
    }
}

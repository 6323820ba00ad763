/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.replacements;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.ValueNode;

import jdk.vm.ci.meta.JavaKind;

/** The index of the first element of an array, from fromIndex on and below length, that equals the search value; -1 if none does. */
@NodeInfo
public class ArrayIndexOfDispatchNode extends FixedWithNextNode {
    public static final NodeClass<ArrayIndexOfDispatchNode> TYPE = NodeClass.create(ArrayIndexOfDispatchNode.class);

    private final JavaKind arrayKind;
    @Input ValueNode array;
    @Input ValueNode length;
    @Input ValueNode fromIndex;
    @Input ValueNode searchValue;

    /**
     * Unlike Graal's node, this one takes a single search value and lowers to nothing, so no call
     * replaces it.
     */
    public ArrayIndexOfDispatchNode(JavaKind arrayKind, ValueNode array, ValueNode length, ValueNode fromIndex, ValueNode searchValue) {
        super(TYPE, StampFactory.forKind(JavaKind.Int));
        this.arrayKind = arrayKind;
        this.array = array;
        this.length = length;
        this.fromIndex = fromIndex;
        this.searchValue = searchValue;
    }

    public JavaKind getArrayKind() {
        return arrayKind;
    }

    public ValueNode getArray() {
        return array;
    }

    public ValueNode getLength() {
        return length;
    }

    public ValueNode getFromIndex() {
        return fromIndex;
    }

    public ValueNode getSearchValue() {
        return searchValue;
    }
}

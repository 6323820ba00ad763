/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.replacements.amd64;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.ValueNode;

import jdk.vm.ci.meta.JavaKind;

/**
 * The index of the first element of an array, from fromIndex on and below length, that equals the
 * search value once the mask's bits are set in it; -1 if none does.
 */
@NodeInfo
public class AMD64ArrayIndexOfWithMaskNode extends FixedWithNextNode {
    public static final NodeClass<AMD64ArrayIndexOfWithMaskNode> TYPE = NodeClass.create(AMD64ArrayIndexOfWithMaskNode.class);

    private final JavaKind arrayKind;
    @Input ValueNode array;
    @Input ValueNode length;
    @Input ValueNode fromIndex;
    @Input ValueNode searchValue;
    @Input ValueNode mask;

    public AMD64ArrayIndexOfWithMaskNode(JavaKind arrayKind, ValueNode array, ValueNode length, ValueNode fromIndex, ValueNode searchValue, ValueNode mask) {
        super(TYPE, StampFactory.forKind(JavaKind.Int));
        this.arrayKind = arrayKind;
        this.array = array;
        this.length = length;
        this.fromIndex = fromIndex;
        this.searchValue = searchValue;
        this.mask = mask;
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

    public ValueNode getMask() {
        return mask;
    }
}

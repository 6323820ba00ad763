/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.replacements.amd64;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.ValueNode;

import jdk.vm.ci.meta.JavaKind;

/**
 * Whether length elements of array a from fromIndexA on, each with the bits of the mask array's
 * element at the same position set, equal the elements of array b from fromIndexB on.
 */
@NodeInfo
public class AMD64ArrayRegionEqualsWithMaskNode extends FixedWithNextNode {
    public static final NodeClass<AMD64ArrayRegionEqualsWithMaskNode> TYPE = NodeClass.create(AMD64ArrayRegionEqualsWithMaskNode.class);

    private final JavaKind arrayKind;
    @Input ValueNode arrayA;
    @Input ValueNode fromIndexA;
    @Input ValueNode arrayB;
    @Input ValueNode fromIndexB;
    @Input ValueNode mask;
    @Input ValueNode length;

    public AMD64ArrayRegionEqualsWithMaskNode(JavaKind arrayKind, ValueNode arrayA, ValueNode fromIndexA, ValueNode arrayB, ValueNode fromIndexB, ValueNode mask, ValueNode length) {
        super(TYPE, StampFactory.forKind(JavaKind.Boolean));
        this.arrayKind = arrayKind;
        this.arrayA = arrayA;
        this.fromIndexA = fromIndexA;
        this.arrayB = arrayB;
        this.fromIndexB = fromIndexB;
        this.mask = mask;
        this.length = length;
    }

    public JavaKind getArrayKind() {
        return arrayKind;
    }

    public ValueNode getArrayA() {
        return arrayA;
    }

    public ValueNode getFromIndexA() {
        return fromIndexA;
    }

    public ValueNode getArrayB() {
        return arrayB;
    }

    public ValueNode getFromIndexB() {
        return fromIndexB;
    }

    public ValueNode getMask() {
        return mask;
    }

    public ValueNode getLength() {
        return length;
    }
}

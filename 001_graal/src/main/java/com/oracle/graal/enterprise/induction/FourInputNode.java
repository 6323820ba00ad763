/*
 * Declares a floating value node that yields an object and has four inputs.
 */
package com.oracle.graal.enterprise.induction;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.FloatingNode;

/**
 * The value of an intrinsic over four inputs, an object, that {@link FourInputIntrinsicPlugin}
 * puts in place of the call.
 */
@NodeInfo
public class FourInputNode extends FloatingNode {
    public static final NodeClass<FourInputNode> TYPE = NodeClass.create(FourInputNode.class);

    /**
     * Input edges: the graph tracks these four values and rewires them when they are replaced.
     */
    @Input ValueNode input0;
    @Input ValueNode input1;
    @Input ValueNode input2;
    @Input ValueNode input3;

    public FourInputNode(ValueNode input0, ValueNode input1, ValueNode input2, ValueNode input3) {
        // The stamp says only that the value is an object, with no narrower type or null
        // information.
        super(TYPE, StampFactory.object());
        this.input0 = input0;
        this.input1 = input1;
        this.input2 = input2;
        this.input3 = input3;
    }
}

/*
 * Wraps one scalar null-check condition as a leaf vector of Boolean lanes. Its NodeInfo lets the
 * node itself serve as a condition input of other nodes.
 */
package com.oracle.graal.enterprise.vectorintrinsic;

import com.oracle.graal.enterprise.vectornodes.VectorLeafNode;
import com.oracle.graal.vector.nodes.type.VectorValueStamp;

import jdk.vm.ci.meta.JavaKind;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.LogicNode;

/**
 * A vector mask whose lanes all hold the outcome of one scalar null check, for a value that is the
 * same in every lane.
 */
@NodeInfo(allowedUsageTypes = InputType.Condition)
public class VectorNullCheckNode extends VectorLeafNode {
    public static final NodeClass<VectorNullCheckNode> TYPE = NodeClass.create(VectorNullCheckNode.class);

    /**
     * Declared as a Condition input, so the graph records the wrapped check as a logic use rather
     * than as a plain value input.
     */
    @Input(InputType.Condition) LogicNode isNull;

    public VectorNullCheckNode(LogicNode isNull) {
        super(TYPE, new VectorValueStamp(StampFactory.forKind(JavaKind.Boolean)));
        this.isNull = isNull;
    }
}

/*
 * Fixed graph node that takes one object input and produces an int value. It holds no logic of its
 * own; as a Lowerable, its effect comes from the lowering that handles it.
 */
package com.oracle.graal.enterprise.stringopt;

import jdk.vm.ci.meta.JavaKind;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.spi.Lowerable;

/**
 * The cost estimate counts a null check plus a field load.
 */
@NodeInfo(cycles = NodeCycles.CYCLES_4, cyclesRationale = "NullCheck & Load Field", size = NodeSize.SIZE_2)
public class FieldLoadNode extends FixedWithNextNode implements Lowerable {

    public static final org.graalvm.compiler.graph.NodeClass<FieldLoadNode> TYPE = org.graalvm.compiler.graph.NodeClass.create(FieldLoadNode.class);
    /**
     * The object the int is read from, kept as an input edge so the graph tracks the dependency.
     */
    @Node.Input private ValueNode object;

    public FieldLoadNode(ValueNode object) {
        super(TYPE, StampFactory.forKind(JavaKind.Int));
        this.object = object;
    }

    public ValueNode getObject() {
        return object;
    }

}

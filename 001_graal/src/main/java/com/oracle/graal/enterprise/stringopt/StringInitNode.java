/*
 * Stands for new String(String). During expansion it creates an emitter for the argument that
 * follows the string being built, and finishes it at this node, so the argument's content goes
 * into the new string.
 */
package com.oracle.graal.enterprise.stringopt;

import org.graalvm.compiler.graph.IterableNodeType;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.replacements.nodes.MacroNode;

@NodeInfo(allowedUsageTypes = InputType.Memory, cycles = NodeCycles.CYCLES_32, size = NodeSize.SIZE_64, cyclesRationale = "rough estimation", sizeRationale = "rough estimation")
public class StringInitNode extends AbstractMacroNode implements IterableNodeType {

    public static final NodeClass<StringInitNode> TYPE = NodeClass.create(StringInitNode.class);

    public StringInitNode(MacroNode.MacroParams p) {
        super(TYPE, p);
    }

    /**
     * @return the first argument, the String being constructed
     */
    public ValueNode getReceiver2() {
        // Same slot as getReceiver: argument 0 of the constructor call.
        return arguments.get(0);
    }

    /**
     * @return the second argument, the String passed to the constructor
     */
    public ValueNode getArgument() {
        return arguments.get(1);
    }

    @Override
    public void expand(ExpansionContext context) {
        // Unlike the builder nodes, this node does not first look up an expansion for its receiver
        // before emitting.
        ValueNode arg = getArgument();
        ValueNode receiver = getReceiver2();

        Emitter src = context.createEmitter(arg, receiver);

        src.finish(this);
    }

}

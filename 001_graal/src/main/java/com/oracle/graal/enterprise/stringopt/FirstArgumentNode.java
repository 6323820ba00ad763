/*
 * Macro node whose expansion passes itself and its first call argument, typed as Int, to
 * ExpansionContext.createTypedEmitter. Because it implements IterableNodeType, a graph can list
 * these nodes by type.
 */
package com.oracle.graal.enterprise.stringopt;

import com.oracle.graal.enterprise.stringopt.StringExpansion.ExpansionKind;

import org.graalvm.compiler.graph.IterableNodeType;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.replacements.nodes.MacroNode;

/**
 * Macro node that emits its first argument as an int.
 */
@NodeInfo(allowedUsageTypes = {InputType.Memory}, size = NodeSize.SIZE_128, cycles = NodeCycles.CYCLES_256)
public class FirstArgumentNode extends AbstractMacroNode implements IterableNodeType {

    public static final org.graalvm.compiler.graph.NodeClass<FirstArgumentNode> TYPE = org.graalvm.compiler.graph.NodeClass.create(FirstArgumentNode.class);

    public FirstArgumentNode(MacroNode.MacroParams p) {
        super(TYPE, p);
    }

    // Argument 0 of the macro call, which is the value to emit.
    public ValueNode getValue() {
        return arguments.get(0);
    }

    @Override
    public void expand(ExpansionContext ctx) {
        // Passing Int as the kind makes the context treat the value as an int rather than as a
        // String or char.
        ctx.createTypedEmitter(this, ExpansionKind.Int, getValue());
    }
}

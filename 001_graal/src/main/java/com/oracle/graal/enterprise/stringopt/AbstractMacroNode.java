/*
 * Shared base for the macro nodes that the string-concatenation plugins put in place of builder
 * and string calls. Each one keeps its call's arguments and exposes the first as the receiver.
 * Expansion is left to subclasses, and the default macro lowering runs only in the mid tier.
 */
package com.oracle.graal.enterprise.stringopt;

import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.spi.LoweringTool;
import org.graalvm.compiler.replacements.nodes.MacroNode;
import org.graalvm.compiler.replacements.nodes.MacroStateSplitNode;

/**
 * Base class of the macro nodes that take part in the string concatenation expansion.
 */
@NodeInfo
public abstract class AbstractMacroNode extends MacroStateSplitNode implements Expandable {

    public static final NodeClass<AbstractMacroNode> TYPE = NodeClass.create(AbstractMacroNode.class);

    protected AbstractMacroNode(NodeClass<? extends AbstractMacroNode> c, MacroNode.MacroParams params) {
        super(c, params);
    }

    /**
     * Argument 0 is the receiver for the instance calls this base serves; for a static call it
     * would simply be the first argument.
     */
    public ValueNode getReceiver() {
        return arguments.get(0);
    }

    @Override
    public abstract void expand(ExpansionContext context);

    @Override
    public void lower(LoweringTool tool) {
        // only lowered in the mid tier
        if (tool.getLoweringStage() == LoweringTool.StandardLoweringStage.MID_TIER) {
            super.lower(tool);
        }
    }

}

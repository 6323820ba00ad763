/*
 * Handles a builder constructor during expansion. Once the receiver has an expansion, the
 * constructor's parameter decides whether an initial string is recorded or the expansion is
 * finished at this node.
 */
package com.oracle.graal.enterprise.stringopt;

import jdk.vm.ci.meta.JavaKind;

import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.replacements.nodes.MacroNode;

@NodeInfo(allowedUsageTypes = InputType.Memory)
public class StringBuilderInitNode extends AbstractMacroNode {
    public static final NodeClass<StringBuilderInitNode> TYPE = NodeClass.create(StringBuilderInitNode.class);

    public StringBuilderInitNode(MacroNode.MacroParams params) {
        super(TYPE, params);
    }

    @Override
    public void expand(ExpansionContext context) {
        StringExpansion expansion = context.getInfo(getReceiver());
        // A receiver with no recorded expansion leaves the constructor call untouched.
        if (expansion == null) {
            return;
        }
        // Two arguments means the receiver plus one parameter. A String parameter is recorded as a
        // null-checked initial value. An int, the capacity of StringBuilder(int), adds no content,
        // so it finishes like the no-argument form.
        if (arguments.count() == 2) {
            ValueNode arg = arguments.get(1);
            if (targetMethod.getSignature().getParameterKind(0) == JavaKind.Object) {
                expansion.lowerCheck(this, StringExpansion.ExpansionKind.StringNullCheck, arg);
            } else if (targetMethod.getSignature().getParameterKind(0) == JavaKind.Int) {
                expansion.finish(this);
            }
        } else {
            expansion.finish(this);
        }
    }

}

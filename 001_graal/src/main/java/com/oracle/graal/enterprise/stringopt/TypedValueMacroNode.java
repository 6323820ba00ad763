/*
 * Macro node for a call on a receiver with one value argument. The value's expansion kind is fixed
 * at construction from the called method's first parameter type. Expansion passes the value and
 * that kind to lowerCheck on the StringExpansion the context holds for the receiver.
 */
package com.oracle.graal.enterprise.stringopt;

import jdk.vm.ci.meta.JavaKind;

import com.oracle.graal.enterprise.stringopt.StringExpansion.ExpansionKind;

import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.replacements.nodes.MacroNode;

@NodeInfo(allowedUsageTypes = {InputType.Memory}, cycles = NodeCycles.CYCLES_256, size = NodeSize.SIZE_256)
public class TypedValueMacroNode extends AbstractMacroNode implements Expandable {

    public static final org.graalvm.compiler.graph.NodeClass<TypedValueMacroNode> TYPE = org.graalvm.compiler.graph.NodeClass.create(TypedValueMacroNode.class);
    // String, Int or Char, chosen from the parameter kind; any other kind makes construction fail.
    private final ExpansionKind kind;

    public TypedValueMacroNode(MacroNode.MacroParams p) {
        super(TYPE, p);
        // JVMCI signatures leave out the receiver, so parameter 0 here is the same value as
        // argument 1 below. An Object parameter, for example, maps to String.
        JavaKind parameterKind = targetMethod.getSignature().getParameterKind(0);
        switch (parameterKind) {
            case Object:
                kind = ExpansionKind.String;
                break;
            case Int:
                kind = ExpansionKind.Int;
                break;
            case Char:
                kind = ExpansionKind.Char;
                break;
            default:
                throw GraalError.shouldNotReachHere("Unexpected kind: " + parameterKind);
        }
    }

    public ValueNode getValue() {
        // Argument 0 is the receiver, so the value comes from index 1.
        return arguments.get(1);
    }

    @Override
    public void expand(ExpansionContext ctx) {
        StringExpansion info = ctx.getInfo(getReceiver());
        // With no expansion recorded for the receiver there is nothing to check, and the node is
        // left alone.
        if (info == null) {
            return;
        }
        info.lowerCheck(this, kind, getValue());
    }
}

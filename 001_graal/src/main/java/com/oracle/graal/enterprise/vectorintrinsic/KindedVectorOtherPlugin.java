/*
 * Expands a call into a KindedVectorNode when its first argument is a constant holding a JavaKind;
 * the remaining three arguments become the opcode and the two operands, and the node is pushed as
 * an object value. A non-constant kind makes the plugin hand the call to KindedReplacementFunction
 * for a later attempt if the builder wants deferral, or decline otherwise.
 */
package com.oracle.graal.enterprise.vectorintrinsic;

import java.lang.annotation.Annotation;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.compiler.api.replacements.SnippetReflectionProvider;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedNodeIntrinsicInvocationPlugin;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugin;

final class KindedVectorOtherPlugin extends GeneratedNodeIntrinsicInvocationPlugin {
    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (args[0].isConstant()) {
            // The argument must be a constant whose object is a JavaKind; the assertion rejects
            // anything else.
            JavaKind kind = snippetReflection.asObject(JavaKind.class, args[0].asJavaConstant());
            assert kind != null;
            ValueNode opcode = args[1];
            ValueNode first = args[2];
            ValueNode second = args[3];

            // The opcode is passed through as a node, so unlike the kind it need not be constant
            // here.
            b.addPush(JavaKind.Object, new KindedVectorNode(kind, opcode, first, second));
            return true;
        } else {
            if (b.shouldDeferPlugin(this)) {
                // Deferring records the call with its arguments; returning true tells the builder
                // the call is handled for now.
                b.replacePlugin(this, targetMethod, args, KindedReplacementFunction.FUNCTION);
                return true;
            }
            assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[0];
        }
        return false;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Node.NodeIntrinsic.class;
    }

    KindedVectorOtherPlugin(GeneratedPluginInjectionProvider injections) {
        this.snippetReflection = injections.getInjectedArgument(SnippetReflectionProvider.class);
    }
}

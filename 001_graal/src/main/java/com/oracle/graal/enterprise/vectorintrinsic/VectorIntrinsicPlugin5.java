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

/**
 * Expands a node-intrinsic call into a VectorIntrinsicNode while the graph is built. Argument 0
 * must be a constant naming a JavaKind, and arguments 1 to 3 become the node's inputs. A constant
 * kind builds the node immediately; otherwise the builder decides whether the call is deferred or
 * left unhandled.
 */
final class VectorIntrinsicPlugin5 extends GeneratedNodeIntrinsicInvocationPlugin {
    private final SnippetReflectionProvider snippetReflection;

    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] argsIncludingReceiver) {
        // A disabled plugin gives false, and the builder handles the call on its own.
        if (!b.isPluginEnabled(this)) {
            return false;
        } else if (argsIncludingReceiver[0].isConstant()) {
            // Snippet reflection maps the constant to the JavaKind object it holds, and the
            // assertion checks that it is there.
            JavaKind kind = (JavaKind)snippetReflection.asObject(JavaKind.class, argsIncludingReceiver[0].asJavaConstant());

            assert kind != null;

            ValueNode arg1 = argsIncludingReceiver[1];
            ValueNode arg2 = argsIncludingReceiver[2];
            ValueNode arg3 = argsIncludingReceiver[3];
            VectorIntrinsicNode vectorIntrinsicNode = new VectorIntrinsicNode(kind, arg1, arg2, arg3);
            // The node is added to the graph and pushed as the object result of the call.
            b.addPush(JavaKind.Object, vectorIntrinsicNode);
            return true;
        } else if (b.shouldDeferPlugin(this)) {
            // The call is deferred with VectorPluginFunctionI so it can be retried once the kind
            // may be constant.
            b.replacePlugin(this, targetMethod, argsIncludingReceiver, VectorPluginFunctionI.FUNCTION);
            // Returning true marks the call as handled before the node exists.
            return true;
        } else {
            // Taken without a deferral request; the assertion requires that the builder could
            // defer. False leaves the call unhandled.
            assert b.canDeferPlugin(this) : b.getClass().toString() + " " + argsIncludingReceiver[0];
            return false;
        }
    }

    public Class<? extends Annotation> getSource() {
        return Node.NodeIntrinsic.class;
    }

    VectorIntrinsicPlugin5(GeneratedPluginInjectionProvider injection) {
        // The injected snippet reflection is kept to decode the kind constant.
        this.snippetReflection = (SnippetReflectionProvider)injection.getInjectedArgument(SnippetReflectionProvider.class);
    }
}

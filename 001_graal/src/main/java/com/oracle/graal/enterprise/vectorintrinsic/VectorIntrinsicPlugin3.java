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
 * must be a constant naming a JavaKind, and arguments 1 to 3 are passed to the node unchanged. A
 * constant kind builds the node immediately; otherwise the builder decides whether the call is
 * deferred or left unhandled.
 */
final class VectorIntrinsicPlugin3 extends GeneratedNodeIntrinsicInvocationPlugin {
    private final SnippetReflectionProvider snippetReflection;

    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] argsIncludingReceiver) {
        // A disabled plugin returns false, leaving the call to the builder.
        if (!b.isPluginEnabled(this)) {
            return false;
        } else if (argsIncludingReceiver[0].isConstant()) {
            // Snippet reflection recovers the JavaKind object stored in the constant, and the
            // assertion checks that it was found.
            JavaKind kind = (JavaKind)snippetReflection.asObject(JavaKind.class, argsIncludingReceiver[0].asJavaConstant());

            assert kind != null;

            ValueNode arg1 = argsIncludingReceiver[1];
            ValueNode arg2 = argsIncludingReceiver[2];
            ValueNode arg3 = argsIncludingReceiver[3];
            VectorIntrinsicNode vectorIntrinsicNode = new VectorIntrinsicNode(kind, arg1, arg2, arg3);
            // The node is added to the graph and pushed as the call's object result.
            b.addPush(JavaKind.Object, vectorIntrinsicNode);
            return true;
        } else if (b.shouldDeferPlugin(this)) {
            // The call is deferred with VectorPluginFunctionI, so a kind that becomes constant
            // later can still produce the node.
            b.replacePlugin(this, targetMethod, argsIncludingReceiver, VectorPluginFunctionI.FUNCTION);
            // Returning true marks the call as handled, although the node is not built yet.
            return true;
        } else {
            // Reached only without a deferral request; the assertion requires that deferral was
            // possible. False leaves the call unhandled.
            assert b.canDeferPlugin(this) : b.getClass().toString() + " " + argsIncludingReceiver[0];
            return false;
        }
    }

    public Class<? extends Annotation> getSource() {
        return Node.NodeIntrinsic.class;
    }

    VectorIntrinsicPlugin3(GeneratedPluginInjectionProvider injection) {
        // Snippet reflection comes from the injection provider and is used to read the kind
        // constant.
        this.snippetReflection = (SnippetReflectionProvider)injection.getInjectedArgument(SnippetReflectionProvider.class);
    }
}

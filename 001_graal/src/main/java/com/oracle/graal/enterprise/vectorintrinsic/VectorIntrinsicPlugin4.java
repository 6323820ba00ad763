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
final class VectorIntrinsicPlugin4 extends GeneratedNodeIntrinsicInvocationPlugin {
    private final SnippetReflectionProvider snippetReflection;

    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] argsIncludingReceiver) {
        // When the plugin is disabled, false is returned and no argument is inspected.
        if (!b.isPluginEnabled(this)) {
            return false;
        } else if (argsIncludingReceiver[0].isConstant()) {
            // The constant is turned back into the JavaKind object it holds, and the assertion
            // checks that the lookup found one.
            JavaKind kind = (JavaKind)snippetReflection.asObject(JavaKind.class, argsIncludingReceiver[0].asJavaConstant());

            assert kind != null;

            ValueNode arg1 = argsIncludingReceiver[1];
            ValueNode arg2 = argsIncludingReceiver[2];
            ValueNode arg3 = argsIncludingReceiver[3];
            VectorIntrinsicNode vectorIntrinsicNode = new VectorIntrinsicNode(kind, arg1, arg2, arg3);
            // Adds the node to the graph and pushes it as the call's object-typed result.
            b.addPush(JavaKind.Object, vectorIntrinsicNode);
            return true;
        } else if (b.shouldDeferPlugin(this)) {
            // A non-constant kind defers the call through VectorPluginFunctionI until the kind may
            // be known.
            b.replacePlugin(this, targetMethod, argsIncludingReceiver, VectorPluginFunctionI.FUNCTION);
            // True reports the call as handled, even though the node is only built later.
            return true;
        } else {
            // Taken when deferral is not requested; the assertion insists that it was possible.
            // Returning false leaves the call unhandled.
            assert b.canDeferPlugin(this) : b.getClass().toString() + " " + argsIncludingReceiver[0];
            return false;
        }
    }

    public Class<? extends Annotation> getSource() {
        return Node.NodeIntrinsic.class;
    }

    VectorIntrinsicPlugin4(GeneratedPluginInjectionProvider injection) {
        // Snippet reflection is taken from the injection provider and used to decode the kind
        // argument.
        this.snippetReflection = (SnippetReflectionProvider)injection.getInjectedArgument(SnippetReflectionProvider.class);
    }
}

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
 * Expands a node-intrinsic call into a VectorIntrinsicNode while the graph is built. The first
 * argument selects the JavaKind and the next three become the node's inputs. A constant kind
 * produces the node at once; otherwise the call is deferred if the builder asks for that.
 */
final class VectorIntrinsicPlugin1 extends GeneratedNodeIntrinsicInvocationPlugin {
    private final SnippetReflectionProvider snippetReflection;

    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] argsIncludingReceiver) {
        // A disabled plugin returns false, so the builder handles the call without it.
        if (!b.isPluginEnabled(this)) {
            return false;
        } else if (argsIncludingReceiver[0].isConstant()) {
            // Snippet reflection maps the constant back to the JavaKind object it holds, and the
            // assertion checks that one was found.
            JavaKind kind = (JavaKind)snippetReflection.asObject(JavaKind.class, argsIncludingReceiver[0].asJavaConstant());

            assert kind != null;

            ValueNode arg1 = argsIncludingReceiver[1];
            ValueNode arg2 = argsIncludingReceiver[2];
            ValueNode arg3 = argsIncludingReceiver[3];
            VectorIntrinsicNode vectorIntrinsicNode = new VectorIntrinsicNode(kind, arg1, arg2, arg3);
            // Adds the node to the graph and pushes it as the call's object result; returning true
            // marks the call as handled.
            b.addPush(JavaKind.Object, vectorIntrinsicNode);
            return true;
        } else if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, argsIncludingReceiver, VectorPluginFunctionI.FUNCTION);
            return true;
        } else {
            // Reached when deferral is not requested; the assertion requires that the builder
            // could defer. Returning false leaves the call unhandled.
            assert b.canDeferPlugin(this) : b.getClass().toString() + " " + argsIncludingReceiver[0];
            return false;
        }
    }
    
    public Class<? extends Annotation> getSource() {
        return Node.NodeIntrinsic.class;
    }

    VectorIntrinsicPlugin1(GeneratedPluginInjectionProvider injection) {
        // Snippet reflection is needed to turn the constant kind argument into a JavaKind.
        this.snippetReflection = (SnippetReflectionProvider)injection.getInjectedArgument(SnippetReflectionProvider.class);
    }
}

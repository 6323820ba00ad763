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
 * gives the JavaKind, and arguments 1 to 3 become the node's inputs, so at least four arguments
 * are read. A constant kind builds the node immediately; otherwise the builder decides whether the
 * call is deferred or left unhandled.
 */
final class VectorIntrinsicPlugin2 extends GeneratedNodeIntrinsicInvocationPlugin {
    private final SnippetReflectionProvider snippetReflection;

    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] argsIncludingReceiver) {
        // When the plugin is disabled, it returns false before looking at any argument.
        if (!b.isPluginEnabled(this)) {
            return false;
        } else if (argsIncludingReceiver[0].isConstant()) {
            // The constant is mapped back to the JavaKind object it holds, and the assertion
            // checks that the lookup succeeded.
            JavaKind kind = (JavaKind)snippetReflection.asObject(JavaKind.class, argsIncludingReceiver[0].asJavaConstant());

            assert kind != null;

            ValueNode arg1 = argsIncludingReceiver[1];
            ValueNode arg2 = argsIncludingReceiver[2];
            ValueNode arg3 = argsIncludingReceiver[3];
            VectorIntrinsicNode vectorIntrinsicNode = new VectorIntrinsicNode(kind, arg1, arg2, arg3);
            // Adds the node to the graph and pushes it as the object-typed result of the call.
            b.addPush(JavaKind.Object, vectorIntrinsicNode);
            return true;
        } else if (b.shouldDeferPlugin(this)) {
            // The kind is not constant yet, so the call is deferred with VectorPluginFunctionI in
            // case later building makes it constant.
            b.replacePlugin(this, targetMethod, argsIncludingReceiver, VectorPluginFunctionI.FUNCTION);
            // True tells the builder the call is taken care of, even though no node exists yet.
            return true;
        } else {
            // The builder did not ask for deferral. The assertion requires that deferral was
            // possible, and its message gives the builder class and the kind argument.
            assert b.canDeferPlugin(this) : b.getClass().toString() + " " + argsIncludingReceiver[0];
            return false;
        }
    }

    public Class<? extends Annotation> getSource() {
        return Node.NodeIntrinsic.class;
    }

    VectorIntrinsicPlugin2(GeneratedPluginInjectionProvider injection) {
        // The injected snippet reflection is kept for converting the kind constant.
        this.snippetReflection = (SnippetReflectionProvider)injection.getInjectedArgument(SnippetReflectionProvider.class);
    }
}

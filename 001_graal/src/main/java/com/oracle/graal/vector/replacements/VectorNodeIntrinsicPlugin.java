/*
 * Graph-builder plugin for a node intrinsic that turns a five-argument call into a
 * VectorIntrinsicNode once the first argument, an element JavaKind, is a constant. If it is not
 * constant, the plugin defers itself when the context asks for that and otherwise declines.
 */
package com.oracle.graal.vector.replacements;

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

final class VectorNodeIntrinsicPlugin extends GeneratedNodeIntrinsicInvocationPlugin {
    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext context, ResolvedJavaMethod method, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // A disabled plugin returns false without adding anything to the graph.
        if (!context.isPluginEnabled(this)) {
            return false;
        }
        if (args[0].isConstant()) {
            // The snippet reflection provider converts the constant back into a JavaKind object
            // that describes the array element type.
            JavaKind arrayElementType = snippetReflection.asObject(JavaKind.class, args[0].asJavaConstant());
            assert arrayElementType != null;
            ValueNode mask = args[1];
            ValueNode destArray = args[2];
            ValueNode srcArray = args[3];
            ValueNode offset = args[4];
            VectorIntrinsicNode node = new VectorIntrinsicNode(arrayElementType, mask, destArray, srcArray, offset);
            // The new node is pushed as the call's object-kind result, and returning true marks
            // the invocation as handled.
            context.addPush(JavaKind.Object, node);
            return true;
        } else if (context.shouldDeferPlugin(this)) {
            // Registers this plugin to run again later in FUNCTION deferral mode, when the kind
            // argument may have become constant.
            context.replacePlugin(this, method, args, DeferralMode.FUNCTION);
            return true;
        } else {
            // Reaching here with a non-constant kind is expected only in contexts able to defer
            // the plugin, which the assert checks.
            assert context.canDeferPlugin(this) : context.getClass().toString() + " " + args[0];
            return false;
        }
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Node.NodeIntrinsic.class;
    }

    /**
     * The reflection provider comes from the injection provider, because generated plugins receive
     * their dependencies that way.
     */
    VectorNodeIntrinsicPlugin(GeneratedPluginInjectionProvider injectionProvider) {
        this.snippetReflection = (SnippetReflectionProvider) injectionProvider.getInjectedArgument(SnippetReflectionProvider.class);
    }
}

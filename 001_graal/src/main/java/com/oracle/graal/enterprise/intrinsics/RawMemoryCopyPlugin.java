/*
 * Intrinsifies the raw-copy call while the graph is built. It uses the injected snippet reflection
 * to turn the kind constant back into a JavaKind and reads the disjoint flag as a boolean. Both
 * must be known at compile time, because they fix the element width and the copy direction of the
 * node it adds.
 */
package com.oracle.graal.enterprise.intrinsics;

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
 * Replaces a call of copyRawMemory(kind, disjoint, src, dst, len) by a RawMemoryCopyIntrinsicNode
 * once the kind and the disjoint flag are constants.
 */
final class RawMemoryCopyPlugin extends GeneratedNodeIntrinsicInvocationPlugin {
    private final SnippetReflectionProvider snippetReflection;

    RawMemoryCopyPlugin(GeneratedPluginInjectionProvider injection) {
        // The generated-plugin framework supplies the injection source, and the provider taken
        // from it unwraps the JavaKind object constant.
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // Returning false leaves the call unhandled by this plugin, which happens when the plugin
        // is disabled or the kind or the flag is not a constant.
        if (!b.isPluginEnabled(this) || !args[0].isConstant() || !args[1].isConstant()) {
            return false;
        }
        // args[0] holds a JavaKind object constant and args[1] a boolean constant; args[2] to
        // args[4] pass through unchanged as source, destination and length.
        JavaKind kind = snippetReflection.asObject(JavaKind.class, args[0].asJavaConstant());
        boolean disjoint = args[1].asJavaConstant().asBoolean();
        b.add(new RawMemoryCopyIntrinsicNode(kind, disjoint, args[2], args[3], args[4]));
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        // Marks the plugin as one generated for a node-intrinsic annotation.
        return Node.NodeIntrinsic.class;
    }
}

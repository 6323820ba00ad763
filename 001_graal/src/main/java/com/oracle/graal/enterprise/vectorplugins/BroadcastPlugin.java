/*
 * Replaces a broadcast call, whose arguments are a JavaKind, a value and an int opcode, with
 * whatever VectorBroadcastNode.tryBroadcast adds to the graph. Expansion needs both the kind and
 * the opcode to be constants; if either is not, or tryBroadcast refuses, the call is deferred to
 * BroadcastReplacementFunction, which repeats the same attempt later.
 */
package com.oracle.graal.enterprise.vectorplugins;

import java.lang.annotation.Annotation;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.compiler.api.replacements.SnippetReflectionProvider;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedNodeIntrinsicInvocationPlugin;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugin;

final class BroadcastPlugin extends GeneratedNodeIntrinsicInvocationPlugin {
    /**
     * Recovers the JavaKind object from the constant first argument; obtained from the injection
     * provider in the constructor.
     */
    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (args[0].isConstant()) {
            JavaKind kind = snippetReflection.asObject(JavaKind.class, args[0].asJavaConstant());
            assert kind != null;
            ValueNode value = args[1];
            if (args[2].isConstant()) {
                int opcode = args[2].asJavaConstant().asInt();
                // On success the plugin returns without pushing anything itself, leaving the
                // result to tryBroadcast.
                if (VectorBroadcastNode.tryBroadcast(b, kind, value, opcode)) {
                    return true;
                } else if (b.canDeferPlugin(this)) {
                    b.replacePlugin(this, targetMethod, args, BroadcastReplacementFunction.FUNCTION);
                    return true;
                } else {
                    throw GraalError.shouldNotReachHere("Can't inline plugin " + b.getClass().toString());
                }
            } else {
                if (b.shouldDeferPlugin(this)) {
                    b.replacePlugin(this, targetMethod, args, BroadcastReplacementFunction.FUNCTION);
                    return true;
                }
                // Non-constant opcode: defer only when the builder asks; otherwise return false
                // after asserting deferral was possible, leaving the call in place.
                assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[2];
            }
        } else {
            if (b.shouldDeferPlugin(this)) {
                b.replacePlugin(this, targetMethod, args, BroadcastReplacementFunction.FUNCTION);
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

    BroadcastPlugin(GeneratedPluginInjectionProvider injections) {
        this.snippetReflection = injections.getInjectedArgument(SnippetReflectionProvider.class);
    }
}

/*
 * Intercepts calls to SnippetIntrinsics.bytes(byte[]) while a graph is built and hands a constant
 * byte array argument to SnippetIntrinsics.intrinsify. When that can't happen yet, the call is
 * swapped for a deferred replacement that runs ByteArrayReplacement.FUNCTION later, when the
 * argument may have become constant.
 */
package com.oracle.graal.enterprise.stringopt;

import java.lang.annotation.Annotation;

import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.compiler.api.replacements.SnippetReflectionProvider;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedNodeIntrinsicInvocationPlugin;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugin;

final class ByteArrayPlugin extends GeneratedNodeIntrinsicInvocationPlugin {

    /**
     * Fetched from the injection provider once, at construction; it turns the constant argument
     * back into a byte[].
     */
    private final SnippetReflectionProvider snippetReflection;

    ByteArrayPlugin(GeneratedPluginInjectionProvider injection) {
        snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Node.NodeIntrinsic.class;
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod foundMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // Returning false leaves the call to be handled as an ordinary invoke.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (args[0].isConstant()) {
            byte[] stringBytes = snippetReflection.asObject(byte[].class, args[0].asJavaConstant());
            assert stringBytes != null;

            // A false result from intrinsify means the bytes could not be handled now. Deferring
            // is then the only other route, and a builder that can't defer is an error.
            if (SnippetIntrinsics.intrinsify(b, stringBytes)) {
                return true;
            }
            if (b.canDeferPlugin(this)) {
                b.replacePlugin(this, foundMethod, args, ByteArrayReplacement.FUNCTION);
                return true;
            }
            throw GraalError.shouldNotReachHere("Can't inline plugin " + b.getClass().toString());
        }
        // A non-constant argument is deferred when the builder asks for it, so
        // ByteArrayReplacement can retry once the argument has folded to a constant.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, foundMethod, args, ByteArrayReplacement.FUNCTION);
            return true;
        }
        assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[0];
        return false;
    }
}

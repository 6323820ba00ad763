/*
 * Intercepts SnippetIntrinsics.loadByte(Object, long, JavaKind, LocationIdentity) and replaces the
 * call with a RawLoadNode that reads from the object at the given offset. The kind and the
 * location identity must be compile-time constants. If either is not, the call is deferred to
 * RawLoadReplacement.FUNCTION, which repeats the same checks later.
 */
package com.oracle.graal.enterprise.stringopt;

import java.lang.annotation.Annotation;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.compiler.api.replacements.SnippetReflectionProvider;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.extended.RawLoadNode;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedNodeIntrinsicInvocationPlugin;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugin;
import org.graalvm.word.LocationIdentity;

final class RawLoadPlugin extends GeneratedNodeIntrinsicInvocationPlugin {

    private final SnippetReflectionProvider snippetReflection;

    RawLoadPlugin(GeneratedPluginInjectionProvider injection) {
        snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Node.NodeIntrinsic.class;
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod foundMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        // Object and offset may be any values; they become inputs of the load as they are.
        ValueNode thisObj = args[0];
        ValueNode offset = args[1];

        JavaKind kind;
        // The kind decides what the load reads, so it has to be known here as a constant before
        // anything is built.
        if (args[2].isConstant()) {
            kind = snippetReflection.asObject(JavaKind.class, args[2].asJavaConstant());
            assert kind != null;
        } else {
            if (b.shouldDeferPlugin(this)) {
                b.replacePlugin(this, foundMethod, args, RawLoadReplacement.FUNCTION);
                return true;
            }
            assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[2];
            return false;
        }

        // The node is built only once both the kind and the location are known. It is pushed as an
        // int whatever kind it loads.
        if (args[3].isConstant()) {
            LocationIdentity locationIdentity = snippetReflection.asObject(LocationIdentity.class, args[3].asJavaConstant());
            assert locationIdentity != null;

            RawLoadNode result = new RawLoadNode(thisObj, offset, kind, locationIdentity);
            b.addPush(JavaKind.Int, result);
            return true;
        }
        // Reached only when the kind was constant but the location identity was not.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, foundMethod, args, RawLoadReplacement.FUNCTION);
            return true;
        }
        assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[3];
        return false;
    }
}

/*
 * Intrinsifies a one-argument call by pushing a VectorFillNode over that argument as an object
 * result, with no constant checks or deferral.
 */
package com.oracle.graal.enterprise.vectorintrinsic;

import java.lang.annotation.Annotation;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedNodeIntrinsicInvocationPlugin;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugin;

/**
 * Turns a call into a VectorFillNode over its single argument.
 */
final class VectorWrapPlugin extends GeneratedNodeIntrinsicInvocationPlugin {
    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // When the builder has disabled this plugin, returning false keeps the call as written.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        ValueNode value = args[0];
        // The fill node takes the value node itself, so a non-constant argument is accepted.
        b.addPush(JavaKind.Object, new VectorFillNode(value));
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Node.NodeIntrinsic.class;
    }
}

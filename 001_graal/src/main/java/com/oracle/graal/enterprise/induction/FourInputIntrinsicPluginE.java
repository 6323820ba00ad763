/*
 * Handles its bound intrinsic call by creating a FourInputNode over the call's first four argument
 * nodes and pushing it as an object value; getSource names NodeIntrinsic as the source annotation.
 */
package com.oracle.graal.enterprise.induction;

import java.lang.annotation.Annotation;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedNodeIntrinsicInvocationPlugin;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugin;

/**
 * A graph intrinsic plugin for a four input intrinsic.
 */
final class FourInputIntrinsicPluginE extends GeneratedNodeIntrinsicInvocationPlugin {

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod method, InvocationPlugin.Receiver receiver, ValueNode[] arguments) {
        // A disabled plugin answers false so the call falls to other handling.
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        // The first four arguments, in order, become the node's inputs; more than four are
        // ignored, fewer would fail.
        ValueNode arg0 = arguments[0];
        ValueNode arg1 = arguments[1];
        ValueNode arg2 = arguments[2];
        ValueNode arg3 = arguments[3];
        FourInputNode ret = new FourInputNode(arg0, arg1, arg2, arg3);
        // The node is pushed as the call's result; true reports the call handled.
        b.addPush(JavaKind.Object, ret);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Node.NodeIntrinsic.class;
    }
}

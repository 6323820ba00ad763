/*
 * Expands a toBitMask call into a VectorBitsNode over its single vector argument, pushing the
 * result as a long rather than an object.
 */
package com.oracle.graal.enterprise.vectorplugins;

import java.lang.annotation.Annotation;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedNodeIntrinsicInvocationPlugin;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugin;

final class ToBitMaskPlugin extends GeneratedNodeIntrinsicInvocationPlugin {
    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // Returning false when the plugin is disabled keeps the original call.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        ValueNode value = args[0];
        // JavaKind.Long puts a long on the builder's stack, unlike the object results of the other
        // vector plugins here.
        b.addPush(JavaKind.Long, new VectorBitsNode(value));
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Node.NodeIntrinsic.class;
    }
}

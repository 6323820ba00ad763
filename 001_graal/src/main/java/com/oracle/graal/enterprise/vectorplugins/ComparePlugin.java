/*
 * Expands a two-argument compare call into a VectorEqualsNode of both operands, pushed as an
 * object result, with no constant requirements or deferral.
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

final class ComparePlugin extends GeneratedNodeIntrinsicInvocationPlugin {
    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // A disabled plugin returns false so the call is kept rather than expanded.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        ValueNode lhs = args[0];
        ValueNode rhs = args[1];
        // Operand order is kept: args[0] becomes the left input and args[1] the right.
        b.addPush(JavaKind.Object, new VectorEqualsNode(lhs, rhs));
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Node.NodeIntrinsic.class;
    }
}

/*
 * Supplies invocation plugins that replace an intrinsified call with graph nodes built from two of
 * its arguments. Every plugin ignores the receiver and the target method, builds its nodes from
 * arg1 and arg4, pushes the result as a JavaKind.Object value and returns true. There are three
 * shapes: one binary LIR node, a unary node feeding a binary node, and a XOR typed as a vector of
 * four 32-bit integers. The Wrap variants use the Alt node classes in place of the plain ones,
 * except XorWrapPlugin, which builds the same XOR node as XorPlugin.
 */
package com.oracle.graal.enterprise.aarch642;

import com.oracle.graal.enterprise.aarch64.AArch64LIRNodes.BinaryLIRAltNode;
import com.oracle.graal.enterprise.aarch64.AArch64LIRNodes.BinaryLIRNode;
import com.oracle.graal.enterprise.aarch64.AArch64LIRNodes.UnaryLIRAltNode;
import com.oracle.graal.enterprise.aarch64.AArch64LIRNodes.UnaryLIRNode;
import com.oracle.graal.enterprise.vectorplugins.VectorStamp;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.XorNode;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugin;

public class CryptoPlugins {

    static class BinaryPlugin implements InvocationPlugin {
        @Override
        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode arg1, ValueNode arg4) {
            // The binary node over both arguments becomes the call's result on the expression
            // stack.
            b.addPush(JavaKind.Object, new BinaryLIRNode(arg1, arg4));
            // Returning true tells the graph builder the invocation has been replaced, so no call
            // is emitted.
            return true;
        }
    }

    static class UnaryBinaryPlugin implements InvocationPlugin {
        @Override
        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode arg1, ValueNode arg4) {
            // The unary node is added with add rather than addPush, so it does not reach the stack
            // and only serves as the first operand of the binary node.
            ValueNode arg1un = b.add(new UnaryLIRNode(arg1));
            b.addPush(JavaKind.Object, new BinaryLIRNode(arg1un, arg4));
            return true;
        }
    }

    static class XorPlugin implements InvocationPlugin {
        @Override
        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode arg1, ValueNode arg4) {
            // The XOR takes an explicit stamp of four 32-bit integer lanes, 4 × 32 = 128 bits,
            // rather than one inferred from its operands.
            b.addPush(JavaKind.Object, XorNode.createForSnippet(arg1, arg4 , VectorStamp.create(StampFactory.forInteger(32), 4)));
            return true;
        }
    }

    static class WrapPlugin implements InvocationPlugin {
        @Override
        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode arg1, ValueNode arg4) {
            b.addPush(JavaKind.Object, new BinaryLIRAltNode(arg1, arg4));
            return true;
        }
    }

    static class UnaryWrapPlugin implements InvocationPlugin {
        @Override
        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode arg1, ValueNode arg4) {
            // Same two-step shape as UnaryBinaryPlugin: the Alt unary node is added off-stack and
            // its result becomes the first operand of the Alt binary node.
            ValueNode arg1un = b.add(new UnaryLIRAltNode(arg1));
            b.addPush(JavaKind.Object, new BinaryLIRAltNode(arg1un, arg4));
            return true;
        }
    }

    static class XorWrapPlugin implements InvocationPlugin {
        @Override
        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode arg1, ValueNode arg4) {
            // Builds the same four-lane 32-bit XOR node as XorPlugin.
            b.addPush(JavaKind.Object, XorNode.createForSnippet(arg1, arg4 , VectorStamp.create(StampFactory.forInteger(32), 4)));
            return true;
        }
    }

}

/*
 * Groups graph-builder plugins that replace two-argument method calls with vector or AES nodes
 * during parsing. Each plugin pushes one Object-kind node built from its two arguments in their
 * given order. Each then returns true, so the call counts as handled and is not compiled as an
 * invoke. VectorTargetPlugins hands these instances to the BouncyCastle AES registration.
 */
package com.oracle.graal.enterprise.intrinsics;

import com.oracle.graal.enterprise.vector2.AesNodes;
import com.oracle.graal.enterprise.vectorplugins.VectorStamp;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.XorNode;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugin;

public class VectorPlugins {
    static class XorPlugin implements InvocationPlugin {
        @Override
        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode x, ValueNode y) {
            // The stamp has 4 lanes of 32-bit integers, 4 × 32 = 128 bits, so the two operands are
            // combined as one 128-bit vector.
            b.addPush(JavaKind.Object, XorNode.createForSnippet(x, y, VectorStamp.create(StampFactory.forInteger(32), 4)));
            return true;
        }
    }

    static class AesEncRoundPlugin implements InvocationPlugin {
        @Override
        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode x, ValueNode y) {
            b.addPush(JavaKind.Object, new AesNodes.AesEncRound(x, y));
            return true;
        }
    }

    static class AesEncLastPlugin implements InvocationPlugin {
        @Override
        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode x, ValueNode y) {
            b.addPush(JavaKind.Object, new AesNodes.AesEncLast(x, y));
            return true;
        }
    }

    static class XorSnippetPlugin implements InvocationPlugin {
        @Override
        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode x, ValueNode y) {
            // Builds the same 128-bit XOR as XorPlugin, but is registered as a separate instance
            // for its own target.
            b.addPush(JavaKind.Object, XorNode.createForSnippet(x, y, VectorStamp.create(StampFactory.forInteger(32), 4)));
            return true;
        }
    }

    static class AesDecRoundPlugin implements InvocationPlugin {
        @Override
        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode x, ValueNode y) {
            // Decryption nodes are built the same way as the encryption ones, from the two
            // arguments in order.
            b.addPush(JavaKind.Object, new AesNodes.AesDecRound(x, y));
            return true;
        }
    }

    static class AesDecLastPlugin implements InvocationPlugin {
        @Override
        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode x, ValueNode y) {
            b.addPush(JavaKind.Object, new AesNodes.AesDecLast(x, y));
            return true;
        }
    }
}

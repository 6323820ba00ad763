/*
 * Retries the broadcast expansion for a call that BroadcastPlugin deferred, reading the same three
 * inputs: kind, value and opcode. It succeeds only if both the kind and the opcode are now
 * constants and VectorBroadcastNode.tryBroadcast accepts them; in any other case it returns false.
 */
package com.oracle.graal.enterprise.vectorplugins;

import jdk.vm.ci.meta.JavaKind;

import org.graalvm.compiler.api.replacements.SnippetReflectionProvider;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.nodes.PluginReplacementNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderContext;

final class BroadcastReplacementFunction implements PluginReplacementNode.ReplacementFunction {
    /**
     * One shared instance, passed by BroadcastPlugin whenever it defers a call.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new BroadcastReplacementFunction();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injections, Stamp returnStamp, NodeInputList<ValueNode> inputs) {
        if (inputs.get(0).isConstant()) {
            // Looked up from the injections on each call, since this function keeps no fields of
            // its own.
            SnippetReflectionProvider snippetReflection = injections.getInjectedArgument(SnippetReflectionProvider.class);
            JavaKind kind = snippetReflection.asObject(JavaKind.class, inputs.get(0).asJavaConstant());
            assert kind != null;
            ValueNode value = inputs.get(1);
            if (inputs.get(2).isConstant()) {
                int opcode = inputs.get(2).asJavaConstant().asInt();
                if (VectorBroadcastNode.tryBroadcast(b, kind, value, opcode)) {
                    return true;
                }
            }
        }
        return false;
    }
}

/*
 * Builds a VectorIntrinsicNode only once input 0 is a constant. Until then it returns false and
 * adds nothing. Once the input is constant, the JavaKind is read from it through the injected
 * SnippetReflectionProvider, and inputs 1 to 4 go straight to the node. FUNCTION is the one shared
 * instance, which holds no state.
 */
package com.oracle.graal.vector.replacements;

import jdk.vm.ci.meta.JavaKind;

import org.graalvm.compiler.api.replacements.SnippetReflectionProvider;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.nodes.PluginReplacementNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderContext;

/**
 * Retries a deferred call of VectorNodeIntrinsicPlugin once its element kind (input 0) is a
 * constant. The other inputs keep the call's order: mask, destination array, source array, offset.
 */
final class DeferralMode implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new DeferralMode();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injections, Stamp returnStamp, NodeInputList<ValueNode> inputs) {
        if (inputs.get(0).isConstant()) {
            SnippetReflectionProvider snippetReflection = injections.getInjectedArgument(SnippetReflectionProvider.class);
            JavaKind kind = snippetReflection.asObject(JavaKind.class, inputs.get(0).asJavaConstant());
            assert kind != null;
            // The node is pushed as an Object value, because its value is the destination array.
            // Input 0 feeds only the kind and is not an input of the node.
            b.addPush(JavaKind.Object, new VectorIntrinsicNode(kind, inputs.get(1), inputs.get(2), inputs.get(3), inputs.get(4)));
            return true;
        }
        // Nothing is pushed on this path, so the builder context is left unchanged.
        return false;
    }
}

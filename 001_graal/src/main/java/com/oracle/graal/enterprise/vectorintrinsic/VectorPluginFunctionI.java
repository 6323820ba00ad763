/*
 * Replacement function for deferred vector plugin calls. Once the first input has folded to a
 * constant, it turns that constant into a JavaKind object and pushes, as an Object, the node that
 * create builds from the next three inputs. Subclasses override create to choose the node class.
 */
package com.oracle.graal.enterprise.vectorintrinsic;

import jdk.vm.ci.meta.JavaKind;

import org.graalvm.compiler.api.replacements.SnippetReflectionProvider;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.nodes.PluginReplacementNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderContext;

/**
 * Retries a deferred call of VectorIntrinsicPlugin1-6 once its kind (input 0) is a constant. The
 * other inputs keep the call's argument order.
 */
class VectorPluginFunctionI implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new VectorPluginFunctionI();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injections, Stamp returnStamp, NodeInputList<ValueNode> inputs) {
        // While the kind is not yet constant, nothing is built and false is returned, so the call
        // stays deferred for a later attempt.
        if (inputs.get(0).isConstant()) {
            SnippetReflectionProvider snippetReflection = injections.getInjectedArgument(SnippetReflectionProvider.class);
            JavaKind kind = snippetReflection.asObject(JavaKind.class, inputs.get(0).asJavaConstant());
            assert kind != null;
            // The inputs must hold at least four values: index 0 is the kind and indices 1 to 3
            // become x, y and z in that order.
            b.addPush(JavaKind.Object, create(kind, inputs.get(1), inputs.get(2), inputs.get(3)));
            return true;
        }
        return false;
    }

    ValueNode create(JavaKind kind, ValueNode x, ValueNode y, ValueNode z) {
        return new VectorIntrinsicNode(kind, x, y, z);
    }
}

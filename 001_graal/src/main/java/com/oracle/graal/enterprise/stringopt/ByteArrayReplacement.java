/*
 * Runs the deferred form of the bytes plugin: once the first argument is a constant byte array, it
 * goes to SnippetIntrinsics.intrinsify, whose result says whether the replacement succeeded.
 */
package com.oracle.graal.enterprise.stringopt;

import org.graalvm.compiler.api.replacements.SnippetReflectionProvider;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.nodes.PluginReplacementNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderContext;

final class ByteArrayReplacement implements PluginReplacementNode.ReplacementFunction {
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp resultStamp, NodeInputList<ValueNode> args) {
        // The array contents are needed at compile time, so a non-constant argument ends the
        // attempt.
        if (!args.get(0).isConstant()) {
            return false;
        }
        SnippetReflectionProvider sr = injection.getInjectedArgument(SnippetReflectionProvider.class);
        byte[] stringBytes = sr.asObject(byte[].class, args.get(0).asJavaConstant());
        assert stringBytes != null;

        if (SnippetIntrinsics.intrinsify(b, stringBytes)) {
            return true;
        }
        return false;
    }

    /**
     * One shared, stateless instance that ByteArrayPlugin passes to replacePlugin. All lookups
     * happen inside replace, so a single instance serves every call.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new ByteArrayReplacement();
}

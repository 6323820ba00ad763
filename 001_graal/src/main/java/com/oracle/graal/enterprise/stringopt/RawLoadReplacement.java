/*
 * Deferred form of the loadByte plugin. When both the kind and the location identity arguments
 * have become constants, it builds the same RawLoadNode over the object and offset and pushes it
 * as an int. Otherwise it returns false and builds nothing.
 */
package com.oracle.graal.enterprise.stringopt;

import jdk.vm.ci.meta.JavaKind;

import org.graalvm.compiler.api.replacements.SnippetReflectionProvider;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.nodes.PluginReplacementNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.extended.RawLoadNode;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import org.graalvm.word.LocationIdentity;

final class RawLoadReplacement implements PluginReplacementNode.ReplacementFunction {
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp resultStamp, NodeInputList<ValueNode> args) {

        ValueNode object = args.get(0);
        ValueNode offset = args.get(1);

        JavaKind kind;
        // Each constant check comes before its value is read, so a false result leaves the graph
        // untouched.
        if (!args.get(2).isConstant()) {
            return false;
        }
        // The provider is fetched on each call because the shared FUNCTION instance keeps no
        // state.
        SnippetReflectionProvider sr = injection.getInjectedArgument(SnippetReflectionProvider.class);
        kind = sr.asObject(JavaKind.class, args.get(2).asJavaConstant());
        assert kind != null;

        LocationIdentity locationIdentity;
        if (!args.get(3).isConstant()) {
            return false;
        }
        locationIdentity = sr.asObject(LocationIdentity.class, args.get(3).asJavaConstant());
        assert locationIdentity != null;

        // This has the same node shape RawLoadPlugin builds when it does not defer, so both paths
        // produce the same graph.
        RawLoadNode result = new RawLoadNode(object, offset, kind, locationIdentity);
        b.addPush(JavaKind.Int, result);
        return true;
    }

    /**
     * One shared instance, passed to replacePlugin by RawLoadPlugin.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new RawLoadReplacement();
}

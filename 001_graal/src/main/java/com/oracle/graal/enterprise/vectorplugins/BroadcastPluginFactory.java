/*
 * Registers BroadcastPlugin for VectorBroadcastNode.broadcast with parameters (JavaKind, int,
 * int), matching the kind, value and opcode the plugin reads.
 */
package com.oracle.graal.enterprise.vectorplugins;

import java.lang.reflect.Type;

import jdk.vm.ci.meta.JavaKind;

import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class BroadcastPluginFactory implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injections) {
        // The injection provider is handed to the plugin so it can fetch its
        // SnippetReflectionProvider.
        plugins.register(new BroadcastPlugin(injections), VectorBroadcastNode.class, "broadcast", new Type[]{JavaKind.class, int.class, int.class});
    }
}

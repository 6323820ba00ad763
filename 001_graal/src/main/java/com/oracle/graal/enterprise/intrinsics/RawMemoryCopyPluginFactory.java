/*
 * Registers the graph-builder plugin that intrinsifies RawMemoryCopyIntrinsicNode.copyRawMemory,
 * so calls to that stub become raw memory copy nodes.
 */
package com.oracle.graal.enterprise.intrinsics;

import java.lang.reflect.Type;

import jdk.vm.ci.meta.JavaKind;

import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugins;
import org.graalvm.compiler.word.Word;

public class RawMemoryCopyPluginFactory implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        // The Type array has to match the declared parameter list of copyRawMemory for the plugin
        // to bind to that method.
        plugins.register(new RawMemoryCopyPlugin(injection), RawMemoryCopyIntrinsicNode.class, "copyRawMemory",
                new Type[]{JavaKind.class, boolean.class, Word.class, Word.class, Word.class});
    }
}

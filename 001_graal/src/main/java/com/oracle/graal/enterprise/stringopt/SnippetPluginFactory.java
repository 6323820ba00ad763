/*
 * Registers this package's three invocation plugins on SnippetIntrinsics methods, matched by name
 * and exact parameter types: bytes(byte[]), ints(int[]) and loadByte(Object, long, JavaKind,
 * LocationIdentity).
 */
package com.oracle.graal.enterprise.stringopt;

import java.lang.reflect.Type;

import jdk.vm.ci.meta.JavaKind;

import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugins;
import org.graalvm.word.LocationIdentity;

public class SnippetPluginFactory implements GeneratedPluginFactory {

    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        // Each plugin is built with the same injection provider and fetches its
        // SnippetReflectionProvider from it at construction.
        plugins.register(new ByteArrayPlugin(injection), SnippetIntrinsics.class, "bytes", new Type[]{byte[].class});
        plugins.register(new IntArrayPlugin(injection), SnippetIntrinsics.class, "ints", new Type[]{int[].class});
        plugins.register(new RawLoadPlugin(injection), SnippetIntrinsics.class, "loadByte", new Type[]{Object.class, long.class, JavaKind.class, LocationIdentity.class});
    }
}

/*
 * Registers ToBitMaskPlugin for VectorBitsNode.toBitMask taking one ByteVector, so calls with that
 * exact signature are built as a VectorBitsNode.
 */
package com.oracle.graal.enterprise.vectorplugins;

import com.oracle.graal.vector.nodes.type.Vector;

import java.lang.reflect.Type;

import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class BitMaskPluginFactory implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injections) {
        // The plugin holds no injected state, so the injection provider is not passed to it.
        plugins.register(new ToBitMaskPlugin(), VectorBitsNode.class, "toBitMask", new Type[]{Vector.ByteVector.class});
    }
}

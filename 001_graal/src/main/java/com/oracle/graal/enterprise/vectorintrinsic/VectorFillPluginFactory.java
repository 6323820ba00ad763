/*
 * Registers invocation plugins for the fill method of VectorFillNode: one each for the eight
 * primitive parameter types and one for Object, and each is handled by a VectorWrapPlugin.
 */
package com.oracle.graal.enterprise.vectorintrinsic;

import java.lang.reflect.Type;

import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class VectorFillPluginFactory implements GeneratedPluginFactory {
    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injections) {
        // One plugin per fill overload, matched by its parameter type, as declared in
        // VectorFillNode.
        for (Type type : new Type[]{boolean.class, byte.class, short.class, char.class, int.class, long.class, float.class, double.class, Object.class}) {
            // Each overload gets its own plugin instance. A type left out of the array leaves that
            // overload with no plugin.
            plugins.register(new VectorWrapPlugin(), VectorFillNode.class, "fill", new Type[]{type});
        }
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.graphbuilderconf;

import java.util.ServiceLoader;

/** Registers generated plugins; the host finds factories through ServiceLoader. */
public interface GeneratedPluginFactory {
    void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection);

    /**
     * The host's part: registers the plugins of every factory named in the
     * {@code META-INF/services} files, handing each the injected arguments. The backend factory
     * calls it when it creates its graph-builder plugins.
     */
    static void registerAll(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        for (GeneratedPluginFactory factory : ServiceLoader.load(GeneratedPluginFactory.class)) {
            factory.registerPlugins(plugins, injection);
        }
    }
}

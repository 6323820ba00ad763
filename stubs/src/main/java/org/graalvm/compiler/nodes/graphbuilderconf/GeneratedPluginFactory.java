/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.graphbuilderconf;

/** Registers generated plugins; the host finds factories through ServiceLoader. */
public interface GeneratedPluginFactory {
    void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection);
}

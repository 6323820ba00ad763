/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.graphbuilderconf;

/** Hands generated plugins the providers they take as injected arguments. */
public interface GeneratedPluginInjectionProvider {
    <T> T getInjectedArgument(Class<T> type);
}

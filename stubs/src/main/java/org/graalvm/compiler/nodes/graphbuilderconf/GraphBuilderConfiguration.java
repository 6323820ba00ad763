/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.graphbuilderconf;

/** How graphs are built; here only the plugins the builder applies. */
public class GraphBuilderConfiguration {
    /** The plugins a graph builder applies while it parses. */
    public static class Plugins {
        private final InvocationPlugins invocationPlugins;

        public Plugins(InvocationPlugins invocationPlugins) {
            this.invocationPlugins = invocationPlugins;
        }

        public InvocationPlugins getInvocationPlugins() {
            return invocationPlugins;
        }
    }
}

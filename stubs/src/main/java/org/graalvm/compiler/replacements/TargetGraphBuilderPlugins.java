/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.replacements;

import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import org.graalvm.compiler.nodes.spi.Replacements;
import org.graalvm.compiler.options.OptionValues;

import jdk.vm.ci.code.Architecture;

/** Registers the graph-builder plugins of one target architecture. */
public interface TargetGraphBuilderPlugins {
    void register(GraphBuilderConfiguration.Plugins plugins, Replacements replacements, Architecture architecture, boolean explicitUnsafeNullChecks, boolean registerStubCallPlugins,
                    OptionValues options);
}

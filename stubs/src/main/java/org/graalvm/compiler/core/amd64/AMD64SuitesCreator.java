/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.amd64;

import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import org.graalvm.compiler.phases.tiers.CompilerConfiguration;
import org.graalvm.compiler.phases.tiers.SuitesCreator;

/** The suites creator of AMD64; the stand-in's AMD64 suites are the configuration's. */
public class AMD64SuitesCreator extends SuitesCreator {
    public AMD64SuitesCreator(CompilerConfiguration compilerConfiguration, GraphBuilderConfiguration.Plugins plugins) {
        super(compilerConfiguration, plugins);
    }
}

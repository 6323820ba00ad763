/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.aarch64;

import java.util.List;

import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import org.graalvm.compiler.phases.Phase;
import org.graalvm.compiler.phases.tiers.CompilerConfiguration;
import org.graalvm.compiler.phases.tiers.SuitesCreator;

/**
 * The suites creator of AArch64. It is handed the classes of the low-tier phases before the first of
 * which the host places a phase of its own for AArch64; the stand-in has no such phase, so its
 * suites are the configuration's.
 */
public class AArch64SuitesCreator extends SuitesCreator {
    public AArch64SuitesCreator(CompilerConfiguration compilerConfiguration, GraphBuilderConfiguration.Plugins plugins, List<Class<? extends Phase>> insertBeforePhases) {
        super(compilerConfiguration, plugins);
    }
}

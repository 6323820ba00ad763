/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.api.runtime;

import jdk.vm.ci.runtime.JVMCICompiler;

/** The host compiler as JVMCI sees it. */
public interface GraalJVMCICompiler extends JVMCICompiler {
    GraalRuntime getGraalRuntime();
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.truffle.common;

import java.util.ServiceLoader;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * What the compiler asks of the language runtime about methods. The stand-in host has no language
 * runtime; one installed as a service of this type is found.
 */
public interface TruffleCompilerRuntime {

    /** The installed runtime, or null when there is none. */
    static TruffleCompilerRuntime getRuntimeIfAvailable() {
        return ServiceLoader.load(TruffleCompilerRuntime.class).findFirst().orElse(null);
    }

    boolean isBytecodeInterpreterSwitch(ResolvedJavaMethod method);

    boolean isBytecodeInterpreterSwitchBoundary(ResolvedJavaMethod method);

    boolean isTruffleBoundary(ResolvedJavaMethod method);
}

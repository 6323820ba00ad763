/*
 * Answers the compiler's runtime questions from method names alone, so a test marks interpreter
 * switches and their boundaries by naming its methods. No method is ever a Truffle boundary.
 */
package com.oracle.graal.enterprise.inliningcost;

import org.graalvm.compiler.truffle.common.TruffleCompilerRuntime;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/** A language runtime for the tests: methods named switch* are interpreter switches, boundary* their boundaries. */
public class NamedSwitchRuntime implements TruffleCompilerRuntime {

    @Override
    public boolean isBytecodeInterpreterSwitch(ResolvedJavaMethod method) {
        // The prefix match is case-sensitive: "switchTwoCalls" counts as a switch and "twoCalls"
        // does not.
        return method.getName().startsWith("switch");
    }

    @Override
    public boolean isBytecodeInterpreterSwitchBoundary(ResolvedJavaMethod method) {
        return method.getName().startsWith("boundary");
    }

    @Override
    public boolean isTruffleBoundary(ResolvedJavaMethod method) {
        return false;
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.api.directives;

public class GraalDirectives {
    /** Tells the compiler a loop runs about iterations times; returns the condition unchanged. */
    public static boolean injectIterationCount(double iterations, boolean condition) {
        return condition;
    }
}

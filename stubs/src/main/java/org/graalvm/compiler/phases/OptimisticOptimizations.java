/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases;

/** Which speculative optimizations a compilation may use; the stand-in allows all. */
public final class OptimisticOptimizations {
    public static final OptimisticOptimizations ALL = new OptimisticOptimizations();

    private OptimisticOptimizations() {
    }
}

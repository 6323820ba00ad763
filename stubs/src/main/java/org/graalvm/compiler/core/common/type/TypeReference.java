/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.common.type;

import jdk.vm.ci.meta.ResolvedJavaType;

/** A Java type, known exactly or as an upper bound. */
public final class TypeReference {
    private final ResolvedJavaType type;
    private final boolean exactReference;

    private TypeReference(ResolvedJavaType type, boolean exactReference) {
        this.type = type;
        this.exactReference = exactReference;
    }

    /**
     * Always inexact here; Graal makes a leaf type, such as a final class, exact.
     */
    public static TypeReference createTrustedWithoutAssumptions(ResolvedJavaType type) {
        return new TypeReference(type, false);
    }

    public static TypeReference createWithoutAssumptions(ResolvedJavaType type) {
        return new TypeReference(type, false);
    }

    public static TypeReference createExactTrusted(ResolvedJavaType type) {
        return new TypeReference(type, true);
    }

    public ResolvedJavaType getType() {
        return type;
    }

    public boolean isExact() {
        return exactReference;
    }
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.api.runtime;

public interface GraalRuntime {
    /** The part of this runtime offering the given kind of service, or null. */
    <T> T getCapability(Class<T> clazz);
}

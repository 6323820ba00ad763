/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.serviceprovider;

public final class JavaVersionUtil {
    /** The feature release of the running Java, e.g. 17. */
    public static final int JAVA_SPEC = Runtime.version().feature();

    private JavaVersionUtil() {
    }
}

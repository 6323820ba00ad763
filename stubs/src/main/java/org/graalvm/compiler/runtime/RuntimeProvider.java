/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.runtime;

import org.graalvm.compiler.core.target.Backend;

public interface RuntimeProvider {
    Backend getHostBackend();
}

/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.target;

import org.graalvm.compiler.phases.util.Providers;

/** Compiles for one target, with its providers. */
public abstract class Backend {
    private final Providers providers;

    protected Backend(Providers providers) {
        this.providers = providers;
    }

    public Providers getProviders() {
        return providers;
    }
}

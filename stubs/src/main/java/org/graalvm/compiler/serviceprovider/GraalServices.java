/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.serviceprovider;

import java.util.Iterator;
import java.util.ServiceLoader;

/** Finds the providers of a service through {@link ServiceLoader}. */
public final class GraalServices {
    private GraalServices() {
    }

    public static <S> Iterable<S> load(Class<S> service) {
        return ServiceLoader.load(service);
    }

    /** The single provider of a service; null or an error when there is none, an error when there are several. */
    public static <S> S loadSingle(Class<S> service, boolean required) {
        Iterator<S> providers = ServiceLoader.load(service).iterator();
        if (!providers.hasNext()) {
            if (required) {
                throw new InternalError("No provider of " + service.getName() + " found");
            }
            return null;
        }
        S single = providers.next();
        if (providers.hasNext()) {
            throw new InternalError("More than one provider of " + service.getName() + " found");
        }
        return single;
    }
}

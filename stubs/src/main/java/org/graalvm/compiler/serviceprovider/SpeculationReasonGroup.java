/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.serviceprovider;

import java.util.concurrent.atomic.AtomicInteger;

import jdk.vm.ci.meta.EncodedSpeculationReason;
import jdk.vm.ci.meta.SpeculationLog.SpeculationReason;

/**
 * A kind of speculation, named and with the types of the context that tells one speculation of
 * the kind from another (e.g. the method and the bytecode index).
 */
public final class SpeculationReasonGroup {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private final int id;
    private final String name;
    private final Class<?>[] signature;

    public SpeculationReasonGroup(String name, Class<?>... signature) {
        this.id = nextId.getAndIncrement();
        this.name = name;
        this.signature = signature;
    }

    /** The reason of this group for the given context, one value per type of the signature. */
    public SpeculationReason createSpeculationReason(Object... context) {
        // Checks only how many context values there are; the host's group also checks each
        // non-null value against the type at its place in the signature.
        assert context.length == signature.length : "context " + context.length + " for a signature of " + signature.length + " in " + name;
        return new EncodedSpeculationReason(id, name, context);
    }

    @Override
    public String toString() {
        return name;
    }
}

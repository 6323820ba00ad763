/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.common.spi;

import org.graalvm.word.LocationIdentity;

/** Names a routine outside the compiled code: its result and argument types and the memory it changes. */
public class ForeignCallDescriptor {
    private final String name;
    private final Class<?> resultType;
    private final LocationIdentity[] killedLocations;

    /**
     * The argument types are not kept here, whereas Graal's descriptor keeps them and returns them
     * from getArgumentTypes.
     */
    public ForeignCallDescriptor(String name, Class<?> resultType, Class<?>[] argumentTypes, LocationIdentity... killedLocations) {
        this.name = name;
        this.resultType = resultType;
        this.killedLocations = killedLocations;
    }

    public Class<?> getResultType() {
        return resultType;
    }

    public LocationIdentity[] getKilledLocations() {
        return killedLocations;
    }

    @Override
    public String toString() {
        return name;
    }
}

/*
 * Creates, for each memory location a raw copy kills, a pair of foreign-call descriptors that take
 * three word arguments and return nothing. It looks a pair up by that location and picks one call
 * of the pair by whether the ranges are disjoint.
 */
package com.oracle.graal.enterprise.intrinsics;

import java.util.HashMap;
import java.util.Map;

import org.graalvm.compiler.core.common.spi.ForeignCallDescriptor;
import org.graalvm.compiler.word.Word;
import org.graalvm.word.LocationIdentity;

/**
 * The foreign calls that copy raw memory: one that may assume the ranges are disjoint and one
 * that may not, for each location the copies kill.
 */
public class RawMemoryCopyDescriptors {
    /**
     * Each value holds the overlapping copy at index 0 and the disjoint copy at index 1;
     * getDescriptor relies on that order.
     */
    private final Map<LocationIdentity, ForeignCallDescriptor[]> descriptors = new HashMap<>();

    public RawMemoryCopyDescriptors(LocationIdentity... killedLocations) {
        // Each descriptor name ends with the location's string form; a location given twice gets a
        // freshly built pair in place of the first.
        for (LocationIdentity killed : killedLocations) {
            Class<?>[] arguments = {Word.class, Word.class, Word.class};
            descriptors.put(killed, new ForeignCallDescriptor[]{
                            new ForeignCallDescriptor("rawMemoryCopy_" + killed, void.class, arguments, killed),
                            new ForeignCallDescriptor("rawMemoryCopyDisjoint_" + killed, void.class, arguments, killed)});
        }
    }

    /** The call for the killed location, or null where none was made for it. */
    public ForeignCallDescriptor getDescriptor(boolean disjoint, LocationIdentity killedLocation) {
        ForeignCallDescriptor[] pair = descriptors.get(killedLocation);
        // A location not given to the constructor yields null, not an exception, so callers must
        // check the result.
        return pair == null ? null : pair[disjoint ? 1 : 0];
    }
}

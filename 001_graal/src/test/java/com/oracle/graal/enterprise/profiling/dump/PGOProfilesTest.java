/*
 * Builds a profile with type, method, three kinds of point entries and one profile entry, writes
 * it as JSON, parses that text through Jackson into plain maps, lists and boxed numbers, and
 * rebuilds a profile from them with fromJson. The round trip must give back the same JSON text and
 * a profile that is not marked as an outdated version.
 */
package com.oracle.graal.enterprise.profiling.dump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.graal.enterprise.profiling.dump.InstrumentationSupport.PGOProfiles;

class PGOProfilesTest {
    @Test
    void jsonReadBackGivesTheSameProfile() throws Exception {
        PGOProfiles profile = new PGOProfiles(List.of(new PGOProfiles.TypeEntry(1, "java.lang.String"), new PGOProfiles.TypeEntry(2, "int")),
                        List.of(new PGOProfiles.MethodEntry(0, "indexOf", 1, 2, 2)),
                        new PGOProfiles.PointEntry[]{new PGOProfiles.PointEntry("0@0", 5)},
                        new PGOProfiles.PointEntry[]{new PGOProfiles.PointEntry("0@3", 7, 0, 0, 12, 1, 3)},
                        new PGOProfiles.PointEntry[]{new PGOProfiles.PointEntry("0@9", 1, 4, 2, 5_000_000_000L)},
                        new PGOProfiles.ProfileEntry());
        String json = profile.toJson();
        // One count above is larger than Integer.MAX_VALUE. Jackson reads it into Object as a
        // Long, so the texts only match if fromJson keeps it as a long.
        PGOProfiles read = PGOProfiles.fromJson(new ObjectMapper().readValue(json, Object.class));
        // Comparing the written text checks every field and its order without needing equals on
        // the profile types.
        assertEquals(json, read.toJson());
        assertFalse(read.outdatedVersion());
    }
}

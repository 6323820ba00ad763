/* Stand-in of a whole optimization that the tiers only construct: the settings of the simulation-based loop peeling. */
package com.oracle.graal.enterprise.policies;

/** Settings of the simulation-based loop peeling. */
public final class LoopPeelingSettings {
    public static final LoopPeelingSettings DEFAULT_SETTINGS = new LoopPeelingSettings();

    private LoopPeelingSettings() {
    }
}

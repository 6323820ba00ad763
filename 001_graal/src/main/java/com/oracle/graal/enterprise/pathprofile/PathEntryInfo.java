/*
 * Holds one recorded path: its blocks written as "b1 -> b2 -> ...", and a flag for an iteration of
 * a counted loop.
 */
package com.oracle.graal.enterprise.pathprofile;

/**
 * One path of a compiled graph: the blocks it passes, and whether it is an iteration of a counted
 * loop.
 */
public final class PathEntryInfo {
    private final String description;
    private final boolean countedLoop;

    public PathEntryInfo(String description, boolean countedLoop) {
        this.description = description;
        this.countedLoop = countedLoop;
    }

    public String getDescription() {
        return description;
    }

    public boolean isCountedLoop() {
        return countedLoop;
    }
}

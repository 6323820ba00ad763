/*
 * Tracks, for each mutable memory location, the node that last killed it, with the entry under
 * LocationIdentity.any() acting as the fallback for locations that have no entry of their own.
 * Walking forward, kills are recorded with recordKill, where an any-kill wipes every earlier
 * entry. At a control-flow merge, merge combines the maps of the predecessors into one map.
 * Existing memory phis get refreshed inputs, and any other location gets a new phi only when the
 * predecessors disagree on its last kill.
 */
package com.oracle.graal.enterprise.merge;

import java.util.List;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.EconomicSet;
import org.graalvm.collections.Equivalence;
import org.graalvm.collections.MapCursor;
import org.graalvm.compiler.nodes.AbstractMergeNode;
import org.graalvm.compiler.nodes.StartNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.ValueNodeUtil;
import org.graalvm.compiler.nodes.memory.MemoryKill;
import org.graalvm.compiler.nodes.memory.MemoryPhiNode;
import org.graalvm.word.LocationIdentity;

public final  class MemoryMap {

    /**
     * The any() entry must be present whenever a mutable location is queried, because getKill
     * asserts it as the fallback.
     */
    private final EconomicMap<LocationIdentity, MemoryKill> memoryKills;

    private MemoryMap(MemoryMap from) {
        // Seeded with the entries of from, so the new map starts out equal to it.
        memoryKills = EconomicMap.create(Equivalence.DEFAULT, from.memoryKills);
    }

    /**
     * The start node counts as the kill of every location, which satisfies the fallback that
     * getKill needs.
     */
    public MemoryMap(StartNode node) {
        this();
        memoryKills.put(LocationIdentity.any(), node);
    }

    /**
     * Starts empty, so an any() kill must be recorded or merged in before getKill is called for a
     * mutable location.
     */
    public MemoryMap() {
        memoryKills = EconomicMap.create(Equivalence.DEFAULT);
    }

    public MemoryMap copy() {
        return new MemoryMap(this);
    }

    /**
     * Immutable locations are never written, so they have no kill and yield null. For other
     * locations the exact entry wins, otherwise the any() entry is returned. Example: with {any:
     * start, f: w}, getKill(f) is w and getKill(g) is start.
     */
    public MemoryKill getKill(LocationIdentity locationIdentity) {
        if (locationIdentity.isImmutable()) {
            return null;
        } else {
            final MemoryKill result = memoryKills.get(locationIdentity);
            if (result == null) {
                final MemoryKill any = memoryKills.get(LocationIdentity.any());
                assert any != null;
                return any;
            } else {
                return result;
            }
        }
    }

    public boolean containsIdentity(LocationIdentity identity) {
        return memoryKills.containsKey(identity);
    }

    public Iterable<LocationIdentity> getIdentities() {
        return memoryKills.getKeys();
    }

    /**
     * An any-kill overwrites every location, so older per-location entries are dropped and the
     * node becomes the new fallback. Only mutable identities are stored.
     */
    public void recordKill(LocationIdentity identity, MemoryKill node) {
        if (identity.isAny()) {
            memoryKills.clear();
        }

        if (identity.isMutable()) {
            getKills().put(identity, node);
        }
    }

    /**
     * Returns the live map, so a put through it bypasses the clearing that recordKill does for
     * any().
     */
    public EconomicMap<LocationIdentity, MemoryKill> getKills() {
        return memoryKills;
    }

    /**
     * states must be ordered like the merge's inputs, because index i of states feeds input i of
     * each phi. The union of identities covers locations that only some predecessors killed;
     * getKill falls back to any() for the others.
     */
    public static MemoryMap merge(List<MemoryMap> states, AbstractMergeNode node, MemoryMap newMemoryKills) {
        EconomicSet<LocationIdentity> uniqueIdentities = EconomicSet.create(Equivalence.DEFAULT);
        for (MemoryMap other : states) {
            uniqueIdentities.addAll(other.getIdentities());
        }

        // Existing phis are reused, and their identities are removed from the set so that the next
        // loop does not create a second phi for the same location.
        for (MemoryPhiNode phi : node.memoryPhis()) {
            LocationIdentity locationIdentity = phi.getLocationIdentity();
            for (int i = 0; i < states.size(); i++) {
                ValueNode otherNode = states.get(i).getKill(locationIdentity).asNode();
                if (phi.valueAt(i) != otherNode) {
                    phi.setValueAt(i, otherNode);
                }
            }
            newMemoryKills.getKills().put(locationIdentity, phi);
            uniqueIdentities.remove(locationIdentity);
        }

        // While all states agree, lastMemoryKill holds the shared kill. On the first disagreement
        // the input array is backfilled. Example: kills A, A, B give idx 2 and the array [A, A,
        // B].
        for (LocationIdentity locationIdentity : uniqueIdentities) {
            int idx = 0;
            boolean createMemoryPhi = false;
            ValueNode[] memoryKillAtBci = null;
            MemoryKill lastMemoryKill = null;
            for (MemoryMap state : states) {
                MemoryKill memoryKill = state.getKill(locationIdentity);
                if (createMemoryPhi) {
                    /*
                     * Phi already created; fill input value into Phi's input array.
                     */
                    memoryKillAtBci[idx] = ValueNodeUtil.asNode(memoryKill);
                } else {
                    if (lastMemoryKill != memoryKill) {
                        if (lastMemoryKill == null) {
                            /*
                             * First memory kill encountered for this identity.
                             */
                            lastMemoryKill = memoryKill;
                        } else {
                            /*
                             * Conflicting memory kills => create Phi.
                             */
                            memoryKillAtBci = new ValueNode[states.size()];
                            // Every state before idx had the same kill, lastMemoryKill, so those
                            // slots can be filled from it.
                            for (int i = 0; i < idx; i++) {
                                memoryKillAtBci[i] = ValueNodeUtil.asNode(lastMemoryKill);
                            }
                            memoryKillAtBci[idx] = ValueNodeUtil.asNode(memoryKill);
                            createMemoryPhi = true;
                        }
                    }
                }
                idx++;
            }

            if (createMemoryPhi) {
                /*
                 * Conflicting memory kills => create Phi.
                 */
                lastMemoryKill = node.graph().unique(new MemoryPhiNode(node, locationIdentity, memoryKillAtBci));
                verifyMemoryPhis(node);
            }
            // Without a conflict the single shared kill is carried over unchanged; with one, the
            // new phi is stored.
            newMemoryKills.getKills().put(locationIdentity, lastMemoryKill);
        }
        assert verifyMemoryPhis(node);
        return newMemoryKills;
    }

    /**
     * Checks that no two phis at the merge share a location. The check is done by inner asserts
     * and the method always returns true, so it can be wrapped in an assert.
     */
    public static boolean verifyMemoryPhis(AbstractMergeNode node) {
        EconomicSet<LocationIdentity> uniqueLocations = EconomicSet.create();
        for (MemoryPhiNode phi : node.memoryPhis()) {
            assert !uniqueLocations.contains(phi.getLocationIdentity()) : "no two Memory Phis with the same location should appear at a single merge.";
            uniqueLocations.add(phi.getLocationIdentity());
        }
        return true;
    }

    @Override
    public String toString() {
        // Writes one "identity: kill" line per entry, with no trailing newline.
        StringBuilder buf = new StringBuilder();
        boolean first = true;
        MapCursor<LocationIdentity, MemoryKill> c = memoryKills.getEntries();
        while (c.advance()) {
            if (first) {
                first = false;
            } else {
                buf.append("\n");
            }
            buf.append(c.getKey()).append(": ").append(c.getValue());
        }
        return buf.toString();
    }
}

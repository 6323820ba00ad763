/*
 * Builds the enterprise phase suites from three tiers. The high and mid tiers are used as they
 * are. Two phases are spliced into the low tier: the architecture's own phase from
 * createLowTierPhase, then the address lowering given to the constructor. Subclasses supply only
 * the low-tier phase, and each createSuites call asks for a fresh one.
 */
package com.oracle.graal.enterprise.common;

import java.util.ListIterator;

import com.oracle.graal.enterprise.loops.EnterpriseHighTier;
import com.oracle.graal.enterprise.loops.EnterpriseLowTier;
import com.oracle.graal.enterprise.loops.EnterpriseMidTier;
import com.oracle.graal.enterprise.redundancy.EnterprisePhase;

import org.graalvm.compiler.hotspot.GraalHotSpotVMConfig;
import org.graalvm.compiler.hotspot.HotSpotGraalRuntimeProvider;
import org.graalvm.compiler.hotspot.meta.HotSpotSuitesProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.nodes.spi.Replacements;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.schedule.SchedulePhase;
import org.graalvm.compiler.phases.tiers.LowTierContext;
import org.graalvm.compiler.phases.tiers.SuitesCreator;
import org.graalvm.compiler.phases.tiers.Suites;

/**
 * The suites of the enterprise backends: the enterprise high, mid and low tiers, with the
 * architecture's low-tier phase and the address lowering placed at the end of the low tier, right
 * before its final schedule.
 */
public abstract class EnterpriseSuitesProvider extends HotSpotSuitesProvider {
    /**
     * One phase object, added to every suites this provider creates.
     */
    private final BasePhase<CoreProviders> addressLowering;

    public EnterpriseSuitesProvider(SuitesCreator suitesCreator, GraphBuilderConfiguration.Plugins plugins, GraalHotSpotVMConfig config, HotSpotGraalRuntimeProvider runtime,
                    BasePhase<CoreProviders> addressLowering, Replacements replacements) {
        super(suitesCreator, config, runtime);
        this.addressLowering = addressLowering;
    }

    /**
     * The low-tier phase of the architecture, which lowers the vector nodes into forms its backend
     * emits. A new phase for each suites.
     */
    public abstract BasePhase<? super LowTierContext> createLowTierPhase();

    /**
     * The low-tier phase runs after the final canonicalization and before the address lowering, which
     * comes right before the final schedule (the partial redundancy elimination where it stands in
     * for that schedule), so the schedule sees the addresses as the backend emits them.
     */
    @Override
    public Suites createSuites(OptionValues options) {
        EnterpriseLowTier lowTier = new EnterpriseLowTier(options);
        // findPhase leaves the iterator just past the matching phase, or returns null when there
        // is none.
        ListIterator<BasePhase<? super LowTierContext>> position = lowTier.findPhase(SchedulePhase.class);
        if (position == null) {
            // Without a schedule phase, the enterprise phase marks the spot instead.
            position = lowTier.findPhase(EnterprisePhase.class);
        }
        if (position == null) {
            // When neither phase is found, the iterator sits at the end, so both phases are
            // appended last.
            position = lowTier.findLastPhase();
        } else {
            // Steps back over the found phase so the insertions land in front of it.
            position.previous();
        }
        // ListIterator.add inserts before the cursor and then moves past the new element. The
        // order is therefore the architecture phase, then the address lowering, then the phase
        // that was found.
        position.add(createLowTierPhase());
        position.add(addressLowering);
        return new Suites(new EnterpriseHighTier(options), new EnterpriseMidTier(options), lowTier);
    }
}

/*
 * Builds the enterprise high, mid and low tier phase suites by reflection from a class name and
 * option values, flattens each into a list of phase names, and checks the exact order for default
 * options, for switched-off options, and for host options set by their registered names.
 * tierClass, tier and key load classes and static option fields by name, and a class that cannot
 * be loaded turns the test into a skipped one through a JUnit assumption rather than a failure.
 * names and find walk nested PhaseSuite instances recursively, and policy uses find to report
 * which peeling policy a tier gave its LoopPeelingPhase. Every test builds fresh suites, so no
 * state carries over between tests.
 */
package com.oracle.graal.enterprise.loops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.graalvm.collections.EconomicMap;
import org.graalvm.compiler.core.common.GraalOptions;
import org.graalvm.compiler.loop.phases.LoopPeelingPhase;
import org.graalvm.compiler.nodes.spi.LoweringTool;
import org.graalvm.compiler.options.OptionKey;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.options.OptionsParser;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.PhaseSuite;
import org.graalvm.compiler.phases.common.FixReadsPhase;
import org.graalvm.compiler.phases.common.LoweringPhase;
import org.graalvm.compiler.phases.common.NodeCounterPhase;
import org.graalvm.compiler.virtual.phases.ea.PartialEscapePhase;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.blinding.BlindConstantsPhase;
import com.oracle.graal.enterprise.options.LoopInversionPhase;
import com.oracle.graal.enterprise.options.PartialUnrollPhase;
import com.oracle.graal.enterprise.redundancy.EnterprisePhase;
import com.oracle.graal.vector.replacements.VectorizationConfig;

/**
 * The phase lists the enterprise tiers build from the host tiers. The tiers wait for phases that are
 * not in the build yet, so they are reached by name and the tests are skipped until they are.
 */
class EnterpriseTiersTest {

    static Class<?> tierClass(String name) {
        try {
            // A name with no dot is a simple name in this package, so "EnterpriseHighTier$Options"
            // resolves to the nested Options class of
            // com.oracle.graal.enterprise.loops.EnterpriseHighTier, while a dotted name is used as
            // given.
            return Class.forName(name.contains(".") ? name : "com.oracle.graal.enterprise.loops." + name);
        } catch (ClassNotFoundException e) {
            // Assumptions.abort throws, so the return of null below is never reached and callers
            // never see a null class.
            Assumptions.abort(name + " is not in the build yet");
            return null;
        }
    }

    static PhaseSuite<?> tier(String name, OptionValues options) {
        try {
            // Each tier needs a public constructor taking only OptionValues; any reflective
            // failure, including an exception thrown inside that constructor, fails the test as an
            // AssertionError instead of skipping it.
            return (PhaseSuite<?>) tierClass(name).getConstructor(OptionValues.class).newInstance(options);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A key of a tier's own option holder, e.g. ("EnterpriseHighTier$Options", "OptLoopPhiStamps"). */
    static OptionKey<?> key(String holder, String field) {
        try {
            // getField finds only public fields, and get(null) works only for a static field; a
            // field of another type fails the cast with ClassCastException.
            return (OptionKey<?>) tierClass(holder).getField(field).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static OptionValues options(Object... keysAndValues) {
        EconomicMap<OptionKey<?>, Object> map = OptionValues.newOptionMap();
        // Arguments pair up as key, value, key, value; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key, a repeated key keeps the later value,
        // and no arguments give all defaults.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((OptionKey<?>) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new OptionValues(map);
    }

    private static String name(BasePhase<?> phase) {
        String name = phase.getClass().getSimpleName();
        // Strips a trailing "Phase" of five characters, so IncrementalCanonicalizerPhase becomes
        // "IncrementalCanonicalizer" and EnterprisePhase becomes "Enterprise", as the low-tier
        // test expects.
        return name.endsWith("Phase") ? name.substring(0, name.length() - 5) : name;
    }

    /** The phases by name; a nested suite lists its phases in brackets. */
    static List<String> names(PhaseSuite<?> suite) {
        List<String> result = new ArrayList<>();
        for (BasePhase<?> phase : suite.getPhases()) {
            // A nested suite appends the toString of its own list, giving for example
            // "IncrementalCanonicalizer[PartialUnroll]"; List.toString separates elements with ",
            // ", which is why the expected strings use that separator.
            result.add(phase instanceof PhaseSuite ? name(phase) + names((PhaseSuite<?>) phase) : name(phase));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(PhaseSuite<?> suite, Class<T> phaseClass) {
        // Depth-first and in order: a match at the top level or in the earliest nested suite that
        // holds one wins, and a nested hit is searched once to test and again to return. Null
        // comes back when nothing matches.
        for (BasePhase<?> phase : suite.getPhases()) {
            if (phaseClass.isInstance(phase)) {
                return (T) phase;
            } else if (phase instanceof PhaseSuite && find((PhaseSuite<?>) phase, phaseClass) != null) {
                return find((PhaseSuite<?>) phase, phaseClass);
            }
        }
        return null;
    }

    /** The policy the tier handed to loop peeling. */
    private static String policy(PhaseSuite<?> tier) {
        // The policy object's class name without its package, for example
        // "SimulationPeelingPolicy".
        return find(tier, LoopPeelingPhase.class).getPolicies().getClass().getSimpleName();
    }

    @Test
    void highTier() {
        PhaseSuite<?> tier = tier("EnterpriseHighTier", options());
        assertEquals(List.of("Canonicalizer", "BoxNodeIdentity", "PriorityInlining", "StringBuilderOptimization", "IterativeConditionalElimination", "EarlyReadElimination", "EarlyReadElimination", "LoopPeeling",
                        "LoopPhiStamp", "LoopGuard", "LoopUnswitching", "LoopInversion", "LoopGuard", "LoopFullUnroll", "LoopPhiStamp", "IncrementalCanonicalizer[PartialUnroll]",
                        "EarlyReadElimination", "IterativeConditionalElimination", "EarlyReadElimination", "PhiPullThrough", "Duplication", "IterativeConditionalElimination",
                        "PartialEscape", "StoreCheck", "Lowering", "IfToSelect"), names(tier));
        // The final escape analysis carries a cleanup phase that is itself a PhaseSuite, which is
        // why the cast below succeeds and its names can be listed.
        PartialEscapePhase pea = find(tier, PartialEscapePhase.class);
        assertTrue(pea.isFinalPEA());
        assertEquals(List.of("PhiPullThrough", "Duplication", "LoopFullUnroll"), names((PhaseSuite<?>) pea.getCleanupPhase()));
        assertEquals(LoweringTool.StandardLoweringStage.HIGH_TIER, find(tier, LoweringPhase.class).getLoweringStage());
        assertEquals("SimulationPeelingPolicy", policy(tier));

        // Turning off every high-tier enterprise switch plus high-tier inversion and priority
        // inlining leaves plain Inlining and ReadElimination, moves BoxNodeIdentity after
        // StringBuilderOptimization, and drops the phi stamps, guards, inversion, store check and
        // conditional moves.
        String options = "EnterpriseHighTier$Options";
        OptionValues off = options(key(options, "EnterpriseEarlyReadElimination"), false, key(options, "OptConditionalMoves"), false, key(options, "OptPullThroughPhi"), false,
                        key(options, "OptDuplication"), false, key(options, "OptLoopPhiStamps"), false, key(options, "SpeculativeStoreCheck"), false,
                        key(options, "FullUnrollAsPEACleanup"), false, key(options, "LoopBoundOptimizationPhase"), false, LoopInversionPhase.LoopInversionOptions.HighTierInversion, false,
                        key("com.oracle.graal.phases.preciseinline.priorityinline.PriorityInliningPhase$PriorityInliningOptions", "UsePriorityInlining"), false);
        tier = tier("EnterpriseHighTier", off);
        assertEquals(List.of("Canonicalizer", "Inlining", "StringBuilderOptimization", "BoxNodeIdentity", "IterativeConditionalElimination", "ReadElimination", "LoopPeeling", "LoopUnswitching", "LoopFullUnroll",
                        "PartialEscape", "Lowering"), names(tier));
        // With FullUnrollAsPEACleanup off along with the rest, the cleanup suite still exists but
        // is empty.
        assertEquals(List.of(), names((PhaseSuite<?>) find(tier, PartialEscapePhase.class).getCleanupPhase()));
        // Turning off simulation-based peeling alone makes the tier hand SimulationLoopPolicy
        // itself to loop peeling.
        assertEquals("SimulationLoopPolicy", policy(tier("EnterpriseHighTier", options(key("SimulationLoopPolicy$Options", "SimulationBasedLoopPeeling"), false))));

        // Without full unrolling the loop guard has no anchor before it and the stamps go before
        // unswitching; with node counters the counting moves in front of lowering.
        tier = tier("EnterpriseHighTier", new OptionValues(OptionsParser.parseOptions(Map.of("FullUnroll", "false")), NodeCounterPhase.Options.NodeCounters, true));
        assertEquals(List.of("Canonicalizer", "BoxNodeIdentity", "PriorityInlining", "StringBuilderOptimization", "IterativeConditionalElimination", "EarlyReadElimination", "EarlyReadElimination", "LoopPeeling",
                        "LoopPhiStamp", "LoopGuard", "LoopPhiStamp", "LoopUnswitching", "LoopInversion", "IncrementalCanonicalizer[PartialUnroll]",
                        "EarlyReadElimination", "IterativeConditionalElimination", "EarlyReadElimination", "PhiPullThrough", "Duplication", "IterativeConditionalElimination",
                        "PartialEscape", "StoreCheck", "NodeCounter", "Lowering", "IfToSelect"), names(tier));
        assertEquals(NodeCounterPhase.Stage.EARLY, find(tier, NodeCounterPhase.class).getStage());

        // Without escape analysis the phases meant for before it go right after full unrolling (the
        // host tier's phase before it); without both, they are left out and the stamps go before
        // unswitching.
        List<String> withoutEscapeAnalysis = names(tier("EnterpriseHighTier", options()));
        withoutEscapeAnalysis.remove("PartialEscape");
        assertEquals(withoutEscapeAnalysis, names(tier("EnterpriseHighTier", OptionsParser.parseOptions(Map.of("PartialEscapeAnalysis", "false")))));
        // With both switches off, full unrolling and escape analysis vanish together with the
        // phases placed after them, and the list closes with StoreCheck, Lowering and IfToSelect.
        assertEquals(List.of("Canonicalizer", "BoxNodeIdentity", "PriorityInlining", "StringBuilderOptimization", "IterativeConditionalElimination", "EarlyReadElimination", "EarlyReadElimination", "LoopPeeling",
                        "LoopPhiStamp", "LoopGuard", "LoopPhiStamp", "LoopUnswitching", "LoopInversion", "StoreCheck", "Lowering", "IfToSelect"),
                        names(tier("EnterpriseHighTier", OptionsParser.parseOptions(Map.of("PartialEscapeAnalysis", "false", "FullUnroll", "false")))));
    }

    @Test
    void midTier() {
        PhaseSuite<?> tier = tier("EnterpriseMidTier", options());
        // In the default mid tier many phases are wrapped in an IncrementalCanonicalizer suite,
        // shown with the wrapped phases in brackets.
        assertEquals(List.of("IncrementalCanonicalizer[FloatingRead]", "LoopPhiStamp", "IterativeConditionalElimination", "StripMining", "LoopInversion", "LoopVectorizing",
                        "LoopAccessOptimization", "LoopSafepointElimination", "GuardRangeGrouping", "IncrementalCanonicalizer[SpeculativeGuardMovement]", "ExactArithmetic",
                        "GuardLowering", "InfeasiblePath", "IncrementalCanonicalizer[LoopPeeling]", "IncrementalCanonicalizer[LoopUnswitching]", "IterativeConditionalElimination",
                        "IncrementalCanonicalizer[PartialUnroll]", "Lowering", "LoopPhiStamp", "IncrementalCanonicalizer[OptimisticAliasing]", "EnterpriseOptimizeDiv",
                        "FrameStateAssignment", "PhiPullThrough", "DeDuplication", "LockElimination", "VectorGuard", "IncrementalCanonicalizer[SimdVectorization]",
                        "IncrementalCanonicalizer[AllocationVectorization, IfToSelect, LoopVectorization]", "IncrementalCanonicalizer[VectorCleanup]",
                        "IncrementalCanonicalizer[VectorMaterialization]", "Narrowing", "AliasingStateAssignment", "WriteBarrierAddition", "IfToSelect"), names(tier));
        assertEquals("SimulationPeelingPolicy", policy(tier));

        // The high-tier switches and the simulation switch are read under their registered names.
        String mid = "EnterpriseMidTier$MidTierOptions";
        // OptWriteMotion is switched on while everything else is off, which adds the three-phase
        // ReadProxy suite before WriteBarrierAddition.
        OptionValues off = options(LoopInversionPhase.LoopInversionOptions.MidTierInversion, false, VectorizationConfig.VectorizationOptions.Vectorization, false,
                        key("EnterpriseHighTier$Options", "OptConditionalMoves"), false, key("EnterpriseHighTier$Options", "OptLoopPhiStamps"), false,
                        key("EnterpriseHighTier$Options", "OptPullThroughPhi"), false, key("SimulationLoopPolicy$Options", "SimulationBasedLoopPeeling"), false,
                        key(mid, "OptimisticAliasingAnalysis"), false, key(mid, "OptGuardRangeGrouping"), false, key(mid, "OptExactArithmetic"), false, key(mid, "OptDeDuplication"), false,
                        key(mid, "OptLockElimination"), false, key(mid, "InfeasiblePathCorrelation"), false, PartialUnrollPhase.PartialUnrollOptions.MidTierPartialUnrolling, false,
                        key("EnterpriseLowTier$LowTierOptions", "OptimizeLoopAccesses"), false, key(mid, "OptWriteMotion"), true);
        tier = tier("EnterpriseMidTier", off);
        assertEquals(List.of("IncrementalCanonicalizer[FloatingRead]", "IterativeConditionalElimination", "StripMining", "LoopSafepointElimination",
                        "IncrementalCanonicalizer[SpeculativeGuardMovement]", "GuardLowering", "IncrementalCanonicalizer[LoopPeeling]", "IncrementalCanonicalizer[LoopUnswitching]",
                        "Lowering", "EnterpriseOptimizeDiv", "FrameStateAssignment", "ReadProxy[ReadProxy, ScheduleClear, ReadProxyCleanup]", "WriteBarrierAddition"), names(tier));
        // With simulation peeling off, the mid tier gives loop peeling its own MidTierPeelPolicy
        // instead of SimulationPeelingPolicy.
        assertEquals("MidTierPeelPolicy", policy(tier));

        // Without inversion, loop vectorizing stays right after the safepoint elimination.
        tier = tier("EnterpriseMidTier", options(LoopInversionPhase.LoopInversionOptions.LoopInversion, false));
        // subList(3, 8) covers positions three to seven; here LoopAccessOptimization comes before
        // StripMining and LoopVectorizing follows GuardRangeGrouping, unlike the default order.
        assertEquals(List.of("LoopAccessOptimization", "StripMining", "LoopSafepointElimination", "GuardRangeGrouping", "LoopVectorizing"), names(tier).subList(3, 8));
    }

    @Test
    void lowTier() {
        PhaseSuite<?> tier = tier("EnterpriseLowTier", options());
        assertEquals(List.of("Lowering", "IncrementalCanonicalizer[VectorizationPrepare]", "IncrementalCanonicalizer[VectorizationAnalysis]", "Narrowing",
                        "IncrementalCanonicalizer[VectorizationLowering]", "FixReads", "EqualityPropagation", "IncrementalCanonicalizer[PostReadCanonicalization]", "ReadElimination",
                        "PropagateDeoptimizeProbability", "InvertedPhiMinifying", "ChainedPhiBreaking", "Schedule"), names(tier));
        // The FixReads phase is built with the partial-redundancy EnterprisePhase as its schedule
        // phase.
        assertInstanceOf(EnterprisePhase.class, find(tier, FixReadsPhase.class).getSchedulePhase());

        String low = "EnterpriseLowTier$LowTierOptions";
        // Vectorization, partial redundancy, equality propagation, partial unrolling, phi
        // minifying and chained phi breaking are off while late duplication, time stamp profiling
        // and blinding are on, which adds Duplication after FixReads and BlindConstants before
        // Schedule.
        tier = tier("EnterpriseLowTier", options(VectorizationConfig.VectorizationOptions.Vectorization, false, EnterprisePhase.PartialRedundancyOptions.PartialRedundancyElimination, false,
                        key(low, "OptPropagateEquality"), false, PartialUnrollPhase.PartialUnrollOptions.EnterprisePartialUnroll, false, key(low, "MinifyInvertedPhis"), false,
                        key(low, "BreakChainedPhis"), false, key(low, "OptLateDuplication"), true, key(low, "TimeStampProfiling"), true,
                        BlindConstantsPhase.BlindConstantsOptions.BlindConstants, true));
        // Time stamp profiling without chained phi breaking goes after the probability propagation.
        assertEquals(List.of("Lowering", "FixReads", "Duplication", "IncrementalCanonicalizer[PostReadCanonicalization]", "PropagateDeoptimizeProbability", "TimeStampProfiling",
                        "BlindConstants", "Schedule"), names(tier));

        // Under StressTestEarlyReads the redundancy phase replaces the schedule phase, and blinding
        // goes before it.
        tier = tier("EnterpriseLowTier", options(GraalOptions.StressTestEarlyReads, true, BlindConstantsPhase.BlindConstantsOptions.BlindConstants, true));
        // Only the last two names are compared; names is rebuilt from the same suite on each call,
        // so the three calls agree.
        assertEquals(List.of("BlindConstants", "Enterprise"), names(tier).subList(names(tier).size() - 2, names(tier).size()));
    }

    @Test
    void optionSetByNameChangesTier() {
        // Options are set by their registered names as strings, the way a command line sets them;
        // LoopInversion off also removes InvertedPhiMinifying from the low tier.
        OptionValues options = OptionsParser.parseOptions(Map.of("BlindConstants", "true", "LoopInversion", "false"));
        List<String> names = names(tier("EnterpriseLowTier", options));
        assertTrue(names.contains("BlindConstants"));
        assertTrue(!names.contains("InvertedPhiMinifying"));

        // The host's own option, read by the high tier: no read elimination before loop peeling.
        names = names(tier("EnterpriseHighTier", OptionsParser.parseOptions(Map.of("OptReadElimination", "false"))));
        // The window is the two names before LoopPeeling and LoopPeeling itself: by default it is
        // EarlyReadElimination twice, and with the host's read elimination off one of them gives
        // way to IterativeConditionalElimination.
        assertEquals(List.of("IterativeConditionalElimination", "EarlyReadElimination", "LoopPeeling"), names.subList(names.indexOf("LoopPeeling") - 2, names.indexOf("LoopPeeling") + 1));
    }
}

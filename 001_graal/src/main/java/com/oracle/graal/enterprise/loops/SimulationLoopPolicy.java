/*
 * Supplies loop policies that peel a loop when some phi's entry value is not an allocation while
 * all its other inputs are, partially unroll with DuplicationSimplifier's high-tier limits, and
 * veto some unswitching. Peel candidates are filtered as in MidTierPeelPolicy: the superclass
 * check first, then rejection of loops VectorizationAnalysis reports, unless
 * InvertVectorizableLoops is set. Unswitching a single IfNode is refused when
 * InfeasiblePathCorrelation is on and its condition has more than one usage; every other case goes
 * to the superclass.
 */
package com.oracle.graal.enterprise.loops;

import java.util.List;

import org.graalvm.compiler.debug.CounterKey;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.nodes.ControlSplitNode;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.LoopBeginNode;
import org.graalvm.compiler.nodes.PhiNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.cfg.ControlFlowGraph;
import org.graalvm.compiler.nodes.loop.LoopEx;
import org.graalvm.compiler.nodes.loop.LoopPolicies;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.nodes.spi.VirtualizableAllocation;
import org.graalvm.compiler.options.OptionKey;
import org.graalvm.compiler.options.OptionValues;

import com.oracle.graal.enterprise.options.PartialUnrollPhase;
import com.oracle.graal.enterprise.policies.DuplicationSimplifier;
import com.oracle.graal.enterprise.policies.EnterpriseLoopPolicies;
import com.oracle.graal.enterprise.policies.EnterpriseOptimizationOptions;
import com.oracle.graal.enterprise.vectorization.VectorizationAnalysis;

public class SimulationLoopPolicy extends EnterpriseOptimizationOptions implements EnterpriseLoopPolicies {

    public static class Options {
        public static final OptionKey<Boolean> SimulationBasedLoopPeeling = new OptionKey<>(true);
    }

    @Override
    public boolean isPeelCandidate(LoopEx loop, IfNode ifNode, CoreProviders context) {
        if (!super.isPeelCandidate(loop, ifNode, context)) {
            return false;
        }
        // As in MidTierPeelPolicy, loops with a non-null vectorization result are rejected only
        // while InvertVectorizableLoops is off.
        if (!EnterpriseOptimizationOptions.Options.InvertVectorizableLoops.getValue(ifNode.getOptions())) {
            if (VectorizationAnalysis.analyze(loop, true, context) != null) {
                return false;
            }
        }
        return true;
    }

    /*
     * Peel when a phi's entry value is no allocation but every other input is one.
     */
    public boolean shouldPeel(LoopEx loop, ControlFlowGraph cfg, CoreProviders context) {
        // Input 0 is taken as the entry value, and a phi whose entry is itself an allocation is
        // passed over. The labeled continue moves to the next phi at the first non-allocation
        // input; e.g. phi(param, new A, new B) returns true, phi(param, new A, x) does not. A phi
        // with only one input returns true once its entry is no allocation.
        outer: for (PhiNode phi : loop.loopBegin().phis()) {
            if (!(phi.valueAt(0) instanceof VirtualizableAllocation)) {
                for (int i = 1; i < phi.valueCount(); ++i) {
                    if (!(phi.valueAt(i) instanceof VirtualizableAllocation)) {
                        continue outer;
                    }
                }
                // all backedge values are allocations -> try peeling
                return true;
            }
        }
        return false;
    }

    /**
     * High-tier counterparts of MidTierPeelPolicy's counters, passed to DuplicationSimplifier to
     * record each unrolling outcome.
     */
    private final static CounterKey notVectorizableCounter = DebugContext.counter("Enterprise_HighTier_PartialUnrolling_NotUnrolled_Vectorizable");
    private final static CounterKey notTooLowFrequencyCounter = DebugContext.counter("Enterprise_HighTier_PartialUnrolling_NotUnrolled_TooLowFrequency");
    private final static CounterKey notLoopSizeCounter = DebugContext.counter("Enterprise_HighTier_PartialUnrolling_NotUnrolled_LoopSize");
    private final static CounterKey notBenefitCounter = DebugContext.counter("Enterprise_HighTier_PartialUnrolling_NotUnrolled_BenefitCalculation");
    private final static CounterKey unrolledCounter = DebugContext.counter("Enterprise_HighTier_PartialUnrolling_Unrolled");

    @Override
    public boolean shouldPartiallyUnroll(LoopEx loop, CoreProviders context) {
        LoopBeginNode loopBegin = loop.loopBegin();
        OptionValues options = loop.entryPoint().getOptions();

        // Unlike MidTierPeelPolicy there is no after-FSA path; this policy expects graphs that
        // still have value proxies.
        assert loopBegin.graph().isBeforeStage(StructuredGraph.StageFlag.VALUE_PROXY_REMOVAL);
        if (!DuplicationSimplifier.isUnrollCandidate(loop, context, notVectorizableCounter, notTooLowFrequencyCounter)) {
            return false;
        }

        // One duplication estimate feeds both the high-tier size limit and the benefit check.
        int backedgeDuplicationSize = DuplicationSimplifier.estimateDuplicationSize(loop);
        if (!DuplicationSimplifier.fitsSizeLimit(loop, PartialUnrollPhase.PartialUnrollOptions.PartialUnrollMaxSizeHighTier.getValue(options), backedgeDuplicationSize, notLoopSizeCounter)) {
            return false;
        }
        return DuplicationSimplifier.isUnrollBeneficial(loop, backedgeDuplicationSize, context, notBenefitCounter, unrolledCounter,
                        PartialUnrollPhase.PartialUnrollOptions.PartialUnrollCostReductionFactorHighTier.getValue(options), PartialUnrollPhase.PartialUnrollOptions.PartialUnrollMaxIterationsHighTier
                                        .getValue(options));

    }

    @Override
    public LoopPolicies.UnswitchingDecision shouldUnswitch(LoopEx loop, List<ControlSplitNode> controlSplits) {
        if (EnterpriseMidTier.MidTierOptions.InfeasiblePathCorrelation.getValue(loop.loopBegin().getOptions())) {
            if (controlSplits.size() == 1 && controlSplits.get(0) instanceof IfNode) {
                IfNode ifNode = (IfNode) controlSplits.get(0);
                // With the option on, a lone IfNode whose condition has more than one usage is
                // never unswitched.
                if (ifNode.condition().hasMoreThanOneUsage()) {
                    return LoopPolicies.UnswitchingDecision.NO;
                }
            }
        }
        return super.shouldUnswitch(loop, controlSplits);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
